/*
 * Plain holder for a page's name, id and category as public strings.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_FacebookPages {
    public String name;
    public String id;
    public String category;
}
