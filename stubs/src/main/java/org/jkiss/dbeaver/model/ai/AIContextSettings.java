// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.Nullable;

/**
 * Settings of one chat's database context: which objects the model may see.
 */
public class AIContextSettings {
    private AIDatabaseScope scope;

    /**
     * @return the scope, or null while it is not determined
     */
    @Nullable
    public AIDatabaseScope getScope() {
        return scope;
    }

    public void setScope(@Nullable AIDatabaseScope scope) {
        this.scope = scope;
    }
}
