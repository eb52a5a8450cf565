/*
 * Public-field record for a clip placed on a map: text details, links, thumbnail, author details,
 * location as doubles lat and lng, and createdAt kept as an unparsed string.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_MapMovie {
        public String title;
        public String description;
        public String category;
        public String url;
        public double lat;
        public double lng;
        public String id;
        public String thumb;
        public String city;
        public String country;
        public String avatar;
        public String username;
        public String createdAt;
        public String directLink;
}
