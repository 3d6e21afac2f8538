// Stand-in for the Facebook SDK 3 sign-in service (not available here): the signed-in person.
package com.facebook.model;

public class GraphUser {

    private final String id;
    private final String name;

    public GraphUser(String id, String name) {
        this.id = id;
        this.name = name == null ? "" : name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return name.trim().split("\\s+")[0];
    }
}
