package app.lamp.ui;

/** An address entry of RQBLEService's pending list. */
public class RqPendingAddress {
    public String address;
}
