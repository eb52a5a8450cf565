package renlario.client.protocol.responsecontainers;

public class AdvancedOption {
    public int id;
    public String parentId;
    public int enabled;
    public String menuName;
    public String inputCaption;
    public String softKey;
    public String inputDefault;
    public int sessionLevel;
    public String actionToken;
    public String disabledMsg;
}
