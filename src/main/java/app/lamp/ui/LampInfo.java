package app.lamp.ui;

/** A lamp: its t_PairLamp row, its t_SceneLamp row in one scene, and its state at run time. */
public class LampInfo {
    public int lampId;
    public int groupId;
    public int sceneId;
    public String mac = "";
    public String name = "";
    public int firm;
    public int type;

    public int isOpen;
    public int isOpenDelay;
    public int colorType;
    public int brightness;
    public int color;
    public int green;
    public int blue;
    public int red;
    public int rgbProcess;
    public String change = "";
    public String changeProcess = "";
    public int timeOpen;
    public String timeOpenTime = "";
    public int timeOpenRepeat;
    public int timeOpenDelay;
    public int timeClose;
    public String timeCloseTime = "";
    public int timeCloseRepeat;
    public int timeCloseDelay;
    public int isUsed;

    /** 0 new, 7 seen in a scan, 10 services found, 20 connected, 21 disconnected, 80 paired. */
    public int state;
    public int retryCount;
    public boolean needsRefresh;
    public byte[] lastData;
    public boolean isOn;
    public int verifyState;
    public int checked;
}
