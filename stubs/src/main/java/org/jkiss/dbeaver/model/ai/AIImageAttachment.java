// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * An image sent with a message.
 *
 * @param data the image bytes, Base64-encoded
 */
public record AIImageAttachment(String name, String mediaType, String data) {
}
