/*
 * Turns device key codes into the game's own codes. keyToGameAction gives direction, fire,
 * star/hash-style, clear and soft-key codes; digitOf gives an index from 0 to 11, and softKeyIndex
 * says which soft key was pressed. MyMIDlet.mode changes the result: above 19, more soft-key codes
 * are accepted, and mode 2 adds another set of key codes that is checked before the standard
 * mapping. The public codes are static and can be changed at run time to match a device.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Canvas;

public final class KeyMap {
    /**
     * Codes below -9990 are never passed to getGameAction and match only by equality, and the same
     * holds for the alternative soft-key codes 1000 and 1001.
     */
    public static short leftKeyCode = -9994;
    public static short rightKeyCode = -9998;
    public static short upKeyCode = -9997;
    public static short downKeyCode = -9996;
    public static short fireKeyCode = -9995;
    public static short leftSoftKeyAlt = 1000;
    public static short rightSoftKeyAlt = 1001;
    /**
     * digitOf returns the position of a match in this table, so the last two entries give 10 and
     * 11.
     */
    public static byte[] digitKeyChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};

    public static byte softKeyIndex(int keyCode) {
        // Returns 0 for the left soft key, 1 for the right and -1 for neither; the finders return
        // 0 on a match and -9999 otherwise.
        if(findLeftSoftKey(keyCode) != -9999) {
            return 0;
        } else {
            return findRightSoftKey(keyCode) != -9999?(byte)1:(byte)-1;
        }
    }

    /**
     * Maps commands 4001 to 4004 to the direction codes of keyToGameAction: 12 left, 13 up, 15
     * right and 17 down; any other command gives -1.
     */
    public static short gameActionOf(short command) {
        short action = -1;
        if(command == 4001) {
            action = 12;
        } else if(command == 4003) {
            action = 13;
        } else if(command == 4002) {
            action = 15;
        } else if(command == 4004) {
            action = 17;
        }

        return action;
    }

    private static short findLeftSoftKey(int keyCode) {
        // Above mode 19, ±21 also count, so key code 21 is the left soft key in mode 20 but not in
        // mode 5.
        if(MyMIDlet.mode > 19) {
            if(keyCode == -21 || keyCode == 21 || keyCode == leftSoftKeyAlt || keyCode == -6) {
                return 0;
            }
        } else if(keyCode == -6 || keyCode == leftSoftKeyAlt) {
            return 0;
        }

        return -9999;
    }

    private static short findRightSoftKey(int keyCode) {
        if(MyMIDlet.mode > 19) {
            if(keyCode == -22 || keyCode == 22 || keyCode == rightSoftKeyAlt || keyCode == -7) {
                return 0;
            }
        } else if(keyCode == -7 || keyCode == rightSoftKeyAlt) {
            return 0;
        }

        return -9999;
    }

    public static byte digitOf(int keyCode) {
        // In mode 2, twelve pairs of key codes map to 1 to 9, 0, 10 and 11 before the table is
        // searched; any code that matches neither gives -1.
        if(MyMIDlet.mode == 2) {
            if(keyCode == 114 || keyCode == 82) {
                return 1;
            }

            if(keyCode == 116 || keyCode == 84) {
                return 2;
            }

            if(keyCode == 121 || keyCode == 89) {
                return 3;
            }

            if(keyCode == 102 || keyCode == 70) {
                return 4;
            }

            if(keyCode == 103 || keyCode == 71) {
                return 5;
            }

            if(keyCode == 104 || keyCode == 72) {
                return 6;
            }

            if(keyCode == 118 || keyCode == 86) {
                return 7;
            }

            if(keyCode == 98 || keyCode == 66) {
                return 8;
            }

            if(keyCode == 110 || keyCode == 78) {
                return 9;
            }

            if(keyCode == 109 || keyCode == 77) {
                return 0;
            }

            if(keyCode == 117 || keyCode == 85) {
                return 10;
            }

            if(keyCode == 106 || keyCode == 74) {
                return 11;
            }
        }

        for(byte index = 0; index < digitKeyChars.length; ++index) {
            if(keyCode == digitKeyChars[index]) {
                return index;
            }
        }

        return -1;
    }

    public static byte keyToGameAction(int keyCode) {
        int gameAction = 0;
        // Codes below -9990 get a game action that matches nothing, and codes of 1000 or more keep
        // 0. getGameAction throws on codes it does not know, and that also leaves 0.
        if(keyCode < -9990) {
            gameAction = -99999;
        } else if(keyCode < 1000) {
            try {
                gameAction = ((Canvas)GameCanvas.getInstance()).getGameAction(keyCode);
            } catch (Exception ignored) {
            }
        }

        // These mode-2 codes are checked before the Canvas mapping, so they take priority over it.
        if(MyMIDlet.mode == 2) {
            if(keyCode == 97 || keyCode == 65) {
                return 12;
            }

            if(keyCode == 119 || keyCode == 87) {
                return 13;
            }

            if(keyCode == 115 || keyCode == 83) {
                return 17;
            }

            if(keyCode == 100 || keyCode == 68) {
                return 15;
            }

            if(keyCode == 107 || keyCode == 75) {
                return 18;
            }

            if(keyCode == 117 || keyCode == 85) {
                return 10;
            }

            if(keyCode == 106 || keyCode == 74) {
                return 11;
            }

            if(keyCode == 77 || keyCode == 109) {
                return 20;
            }
        }

        // Canvas UP is 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. Since && binds tighter than ||,
        // upKeyCode always gives 13, and only UP from code 114 is left out.
        if(gameAction == 1 && keyCode != 114 || keyCode == upKeyCode) {
            return 13;
        }

        if(gameAction == 2 || keyCode == leftKeyCode) {
            return 12;
        }

        if(gameAction == 5 || keyCode == rightKeyCode) {
            return 15;
        }

        // DOWN from code 118 is left out here, so that code falls through to the later checks.
        if((gameAction == 6 && keyCode != 118) || keyCode == downKeyCode) {
            return 17;
        }

        if(gameAction == 8 || keyCode == fireKeyCode) {
            return 18;
        }

        if(keyCode == 42) {
            return 10;
        }

        if(keyCode == 35) {
            return 11;
        }

        // -8, 8 and 0 give 19; otherwise 48 gives 20, the left soft key 33 and the right 34, and
        // anything unmatched gives -111.
        if(keyCode != -8 && keyCode != 8 && keyCode != 0) {
            if(keyCode == 48) {
                return 20;
            }

            if(findLeftSoftKey(keyCode) == 0) {
                return 33;
            }

            if(findRightSoftKey(keyCode) == 0) {
                return 34;
            }
        } else {
            return 19;
        }

        return -111;
    }
}
