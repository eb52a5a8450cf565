package renlario.client.protocol.responsecontainers;

public class ResponseObject_UserDetails {
  public String firstName;
  public String countryCode;
  public String lastName;
  public String email;
  public String phoneNumber;
}
