/*
 * Holds one player-list row: a fixed id plus a name, level, ping and colour that can be updated in
 * place.
 */
package com.syvovik.mobile.game.ui.tab;

/**
 * One row of the player list.
 */
public class PlayerData {
    /**
     * The only field without a setter; name, level, ping and colour can be replaced in place.
     */
    private final int id;
    private String name;
    private int level;
    private int ping;
    /**
     * Stored as given; nothing here checks or converts its format.
     */
    private int color;

    public PlayerData(int id, String name, int level, int ping, int color) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.ping = ping;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public int getPing() {
        return ping;
    }

    public int getColor() {
        return color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
