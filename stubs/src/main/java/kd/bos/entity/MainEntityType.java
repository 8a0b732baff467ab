// Stand-in for the host platform's entity type: an entity number is <appId>_<key>.
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return name.substring(0, name.indexOf('_'));
    }
}
