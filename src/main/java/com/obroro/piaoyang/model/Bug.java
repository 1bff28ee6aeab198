package com.obroro.piaoyang.model;

/**
 * A kind of fault that the user can tick in a fault report.
 */
public class Bug {
    private final int id;
    private final String bug;
    private boolean check;

    public Bug(int id, String bug, boolean check) {
        this.id = id;
        this.bug = bug;
        this.check = check;
    }

    public int getId() {
        return id;
    }

    public String getBug() {
        return bug;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
