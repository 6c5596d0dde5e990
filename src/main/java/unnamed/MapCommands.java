/*
 * Holds every command as a shared constant so screens add the same objects and their listeners can
 * match them with ==. Several names are aliases that refer to one of the objects created here;
 * each command's type and priority tell the device where to place it among the soft keys and
 * menus.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The commands of every screen. Screens compare commands by identity, so each name below that
 * stands for the same action is the same object.
 */
public interface MapCommands {
    /**
     * CMD_START is the only one of these nine that no CMD_n alias refers to.
     */
    Command CMD_START = new Command("Start", Command.SCREEN, 1);
    Command CMD_SERVICES = new Command("Services", Command.SCREEN, 2);
    Command CMD_GO_TO = new Command("Go to", Command.SCREEN, 3);
    Command CMD_BOOKMARKS = new Command("Bookmarks", Command.SCREEN, 4);
    Command CMD_MENU = new Command("Markers", Command.SCREEN, 5);
    Command CMD_PANNING_MODE = new Command("Joystick Mode", Command.SCREEN, 6);
    Command CMD_SETTINGS = new Command("Settings", Command.SCREEN, 7);
    Command CMD_HELP = new Command("Help", Command.HELP, 8);
    Command CMD_EXIT = new Command("Exit", Command.EXIT, 9);

    /** The canvas menu entries 1 to 8, in MapCanvas.menuItems order. */
    Command CMD_1 = CMD_SERVICES;
    Command CMD_2 = CMD_GO_TO;
    Command CMD_3 = CMD_BOOKMARKS;
    Command CMD_4 = CMD_MENU;
    Command CMD_5 = CMD_PANNING_MODE;
    Command CMD_6 = CMD_SETTINGS;
    Command CMD_7 = CMD_HELP;
    Command CMD_8 = CMD_EXIT;

    /**
     * Within a screen, a lower priority number puts a command ahead of others of the same type.
     */
    Command CMD_SELECT = new Command("Select", Command.ITEM, 1);
    Command CMD_OK = new Command("OK", Command.OK, 1);
    Command CMD_SAVE = new Command("Save", Command.OK, 1);
    Command CMD_BACK = new Command("Back", Command.BACK, 10);
    Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 10);
    Command CMD_INFO = new Command("Info", Command.SCREEN, 2);
    Command CMD_EDIT = new Command("Edit", Command.SCREEN, 3);
    Command CMD_DELETE = new Command("Delete", Command.SCREEN, 4);
    Command CMD_SET_STARTUP = new Command("Set Startup", Command.SCREEN, 5);
    Command CMD_NEW = new Command("New", Command.SCREEN, 6);
    Command CMD_SHOW_ON_MAP = new Command("Show on Map", Command.SCREEN, 2);
    Command CMD_DEFAULTS = new Command("Load Defaults", Command.SCREEN, 2);
    Command CMD_CLEAR = new Command("Clear", Command.SCREEN, 2);
    Command CMD_UPDATE = new Command("Update", Command.SCREEN, 2);
    Command CMD_BT_CONNECT = new Command("Connect", Command.OK, 1);
    /**
     * A separate object from CMD_CANCEL with the same label, so a listener testing for CANCEL does
     * not react to it.
     */
    Command CMD_BT_CANCEL = new Command("Cancel", Command.CANCEL, 10);
    Command ENTER_URL = new Command("Enter URL", Command.SCREEN, 2);

    /**
     * These aliases are the same objects as the CMD_ constants, so either name matches;
     * cancelCommand and doneCommand refer to the Bluetooth pair.
     */
    Command OK = CMD_OK;
    Command BACK = CMD_BACK;
    Command CANCEL = CMD_CANCEL;
    Command backCommand = CMD_BACK;
    Command saveCommand = CMD_SAVE;
    Command exitCommand = CMD_EXIT;
    Command cancelCommand = CMD_BT_CANCEL;
    Command doneCommand = CMD_BT_CONNECT;
}
