# Sourced by .ci/run and the README's commands: sets JAVA_HOME to the first JDK under
# /usr/lib/jvm whose major version is 21 or newer.
for jdk in /usr/lib/jvm/*/; do
    [ -x "$jdk/bin/javac" ] || continue
    major=$("$jdk/bin/java" -version 2>&1 | sed -n 's/.*version "\([0-9]*\).*/\1/p' | head -n 1)
    if [ -n "$major" ] && [ "$major" -ge 21 ]; then
        export JAVA_HOME="${jdk%/}"
        export PATH="$JAVA_HOME/bin:$PATH"
        break
    fi
done
