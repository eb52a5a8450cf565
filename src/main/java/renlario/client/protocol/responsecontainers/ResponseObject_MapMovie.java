package renlario.client.protocol.responsecontainers;

public class ResponseObject_MapMovie {
        public String title;
        public String description;
        public String category;
        public String url;
        public double latitude;
        public double longitude;
        public String id;
        public String thumbUrl;
        public String city;
        public String country;
}
