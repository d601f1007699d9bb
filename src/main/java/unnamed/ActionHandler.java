/*
 * Turns a numeric action id into a change on the inherited stage: it pops or pushes menus,
 * save-slot screens and message boxes, applies item use, discard and stat upgrades, revives the
 * player, or leaves for the menu screen. Many branches act only when the stage is not idle, and
 * then read the selection or index of the MainMenu found on the stage under id 2234. The menus and
 * dialogs it builds carry arrays of action ids drawn from this same set, such as 1100, 1102 and
 * 1107. Several branches also change static state on GameData, GameScreen and GameUtil directly.
 */
package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MenuScreen;

public final class ActionHandler extends EventDispatcher {

    public ActionHandler(SceneManager manager) {
        super(manager);
    }

    /**
     * Ids 0, 1003 to 1011, 1020 to 1024, 1100 to 1103, 1105 to 1109, 1120 to 1124 and 1126 to 1128
     * each do something, though 2105 has an empty branch. The guards actionId != 1025 and != 1125
     * make those two ids, and any unlisted id, do nothing. Only 1021 reads source, and it returns
     * early when source has no selection.
     */
    public final void handleAction(int actionId, Widget source) {
        if(actionId == 0) {
            this.stage.popItem();
        } else if(actionId == 2105) {
            // no action bound
        } else if(actionId == 1003) {
            this.stage.openMenu(0);
        } else if(actionId == 1004) {
            // The host is cast to GameScreen, and the list menu is not opened while its loading
            // screen reports it is still loading.
            if(((GameScreen)this.stage.host).loadingScreen != null && ((GameScreen)this.stage.host).loadingScreen.isLoading()) {
                return;
            }

            ListMenu menu;
            (menu = new ListMenu((short)1)).init();
            this.stage.addItem(menu);
        } else if(actionId == 1005) {
            this.stage.openMenu(1);
        } else if(actionId == 1006) {
            this.stage.openMenu(2);
        } else if(actionId == 1007) {
            this.stage.openMenu(3);
        } else if(actionId == 1008) {
            this.stage.openMenu(4);
        } else if(actionId == 1009) {
            // Popping first makes the save screen (id 9005) replace the top item, whereas 1010
            // stacks its screen (9002) on top of what is shown.
            this.stage.popItem();
            SaveSlotScreen slotScreen;
            (slotScreen = new SaveSlotScreen(9005)).init();
            this.stage.addItem(slotScreen);
        } else if(actionId == 1010) {
            SaveSlotScreen slotScreen;
            (slotScreen = new SaveSlotScreen(9002)).init();
            this.stage.addItem(slotScreen);
        } else if(actionId == 1011) {
            // Going back to the menu screen first drops the item bags, game resources, world and
            // quest list, so none of them carries over into the new scene.
            GameData.itemBags = null;
            GameData.releaseResources();
            GameScreen.world = null;
            GameData.quests.removeAllElements();
            GameCanvas.getInstance().setScene(new MenuScreen());
        } else if(actionId == 1020) {
            // The selection is treated as an ItemSlot, and attribute 15 of its item id picks the
            // info text that is shown.
            if(!this.stage.isIdle()) {
                MainMenu mainMenu = (MainMenu)this.stage.findItem((short)2234);
                if(mainMenu.getSelection() != null) {
                    ItemSlot slot = (ItemSlot)mainMenu.getSelection();
                    this.stage.pushMessage((short)7012, GameData.getInfoText(ItemSlot.lookupAttr((short)slot.itemId, 15)));
                }

            }
        } else if(actionId == 1021) {
            if(source.getSelection() == null) {
                return;
            }

            // The source's selection is treated as a UnitStats, and attribute 3 of its id picks
            // the info text.
            UnitStats quest = (UnitStats)source.getSelection();
            this.stage.pushMessage((short)7012, GameData.getInfoText(UnitStats.lookup(quest.id, (byte)3)));
        } else if(actionId == 1022) {
            this.stage.popItem();
            // Id 1022 pops, turns debugMode on and stops sounds, while 1023 pops and turns it off.
            GameUtil.debugMode = true;
            BaseScreen.stopSounds();
        } else if(actionId == 1023) {
            this.stage.popItem();
            GameUtil.debugMode = false;
            GameCanvas.getInstance();
        } else if(actionId == 1024) {
            GameScreen.startSave();
        } else if(actionId != 1025) {
            if(actionId == 1100) {
                if(!this.stage.isIdle()) {
                    MainMenu mainMenu;
                    if((mainMenu = (MainMenu)this.stage.findItem((short)2234)).getSelection() != null) {
                        ItemSlot slot = (ItemSlot)mainMenu.getSelection();
                        this.stage.popItem();
                        // The stage is popped before the item is used.
                        Unit.useItem(slot);
                    }

                }
            } else if(actionId == 1101) {
                if(!this.stage.isIdle()) {
                    MainMenu mainMenu;
                    if((mainMenu = (MainMenu)this.stage.findItem((short)2234)).getSelection() != null) {
                        ItemSlot slot = (ItemSlot)mainMenu.getSelection();
                        // Vector.removeElement drops the first element equal to the slot in bag 0.
                        // Message 148 is then shown and the stage is unwound three levels.
                        GameData.itemBags[0].removeElement(slot);
                        GameCanvas.getInstance();
                        BaseScreen.showMessage(GameData.getInfoText(148));
                        this.stage.popItem();
                        this.stage.popItem();
                        this.stage.popItem();
                    }

                }
            } else if(actionId == 1102) {
                if(!this.stage.isIdle()) {
                    MainMenu mainMenu;
                    if((mainMenu = (MainMenu)this.stage.findItem((short)2234)).getIndex() != -1) {
                        // If the selected stat has already reached 99 upgrades, the stage pops,
                        // the stat label plus text 144 is shown, and no item is used up.
                        if(GameData.statUpgrades[mainMenu.getIndex()] >= 99) {
                            this.stage.popItem();
                            this.stage.pushMessage((short)7012, ItemListScreen.labels[mainMenu.getIndex()] + GameData.getInfoText(144));
                            return;
                        }

                        ItemSlot item;
                        // The item used is the one at menu index + 7, and its name comes from
                        // itemNames at index + 6; for example index 2 uses getItem(9) and
                        // itemNames[8].
                        if((item = GameData.getItem(mainMenu.getIndex() + 7)) != null) {
                            GameData.statUpgrades[mainMenu.getIndex()] += item.count;
                            // The whole stack count is added to the stat at once, so an item with
                            // count 3 raises that upgrade counter by 3.
                            GameData.applyBonus(mainMenu.getIndex(), item.count);
                            StringBuffer text;
                            (text = new StringBuffer()).append(TextPanel.colorMarker);
                            text.append('!');
                            text.append(ItemListScreen.labels[mainMenu.getIndex()]);
                            text.append(GameData.getInfoText(145));
                            text.append('\n');
                            text.append(GameData.getInfoText(171));
                            text.append(GameData.itemNames[mainMenu.getIndex() + 6]);
                            text.append(item.count);
                            text.append(GameData.getInfoText(172));
                            text.append('\n');
                            // Indices 0 to 3 add a bonus line from text 149 to 152; any other
                            // index adds none.
                            if(mainMenu.getIndex() == 0) {
                                text.append(formatBonus(149, item.count));
                            } else if(mainMenu.getIndex() == 1) {
                                text.append(formatBonus(150, item.count));
                            } else if(mainMenu.getIndex() == 2) {
                                text.append(formatBonus(151, item.count));
                            } else if(mainMenu.getIndex() == 3) {
                                text.append(formatBonus(152, item.count));
                            }

                            // The count is set to zero and the item is taken out of bag 0, so the
                            // whole stack is used up.
                            item.count = 0;
                            GameData.itemBags[0].removeElement(item);
                            this.stage.popItem();
                            this.stage.pushMessage((short)7012, text.toString());
                            // The script command runs only when the upgrade total over all stats
                            // is at most 1. A first upgrade with count 1 gives a total of 1 and
                            // runs it, but a first upgrade with count 2 gives a total of 2 and
                            // does not.
                            boolean firstUpgrade = true;
                            int total = 0;

                            for(int index = 0; index < GameData.statUpgrades.length; ++index) {
                                total += GameData.statUpgrades[index];
                            }

                            if(total > 1) {
                                firstUpgrade = false;
                            }

                            if(firstUpgrade) {
                                ((GameScreen)GameCanvas.getInstance().scene).runScriptCommand(10062);
                            }

                        } else {
                            // When there is no item for the stat, the message is text 146, then
                            // the item name, then text 147.
                            this.stage.popItem();
                            this.stage.pushMessage((short)7012, GameData.getInfoText(146) + GameData.itemNames[mainMenu.getIndex() + 6] + GameData.getInfoText(147));
                        }
                    }
                } else {
                    // On an idle stage this returns, which has the same effect as doing nothing.
                    return;
                }
            } else if(actionId == 1103) {
                if(!this.stage.isIdle()) {
                    MainMenu mainMenu;
                    if((mainMenu = (MainMenu)this.stage.findItem((short)2234)).getIndex() != -1) {
                        // The info text id is field 52 of the RecordEntry at the menu index.
                        this.stage.pushMessage((short)7012, GameData.getInfoText(RecordEntry.lookupShort((short)mainMenu.getIndex(), (byte)52)));
                    }
                }
            } else if(actionId == 1105) {
                if(!this.stage.isIdle()) {
                    MainMenu mainMenu;
                    if((mainMenu = (MainMenu)this.stage.findItem((short)2234)).getIndex() != -1) {
                        StringBuffer text;
                        (text = new StringBuffer()).append(GameData.getInfoText(87 + mainMenu.getIndex()));
                        this.stage.pushMessage((short)7012, text.toString());
                    }
                }
            } else if(actionId == 1106) {
                this.stage.popItem();
                // After popping, this runs again as 1006, which opens menu 2. The stage's dialog
                // is passed as source, though 1006 does not read it.
                this.handleAction(1006, this.stage.dialog);
            } else if(actionId == 1107) {
                // Revival needs GameScreen.mapSlot; when it is null, a fixed message is shown and
                // nothing else changes.
                if(GameScreen.mapSlot == null) {
                    BaseScreen.showMessage("\u6b64\u5904\u4e0d\u80fd\u590d\u6d3b\uff0c\u8bf7\u8bfb\u53d6\u5b58\u6863\u3002");
                    return;
                }

                // All stage items are cleared before the player is restored: death state cleared,
                // HP and MP full, default frame in the current direction, deathTime -1, stats
                // recalculated and the HUD hidden.
                this.stage.clearItems();
                GameScreen.player.spawnEffects((short)0, (byte)0, (short)29, 1, 52, 0, null, null);
                GameScreen.player.dead = 0;
                GameScreen.player.canAct = true;
                GameScreen.player.hp = GameScreen.player.maxHp;
                GameScreen.player.mp = GameScreen.player.maxMp;
                GameScreen.player.sprite.applyFrameDefault((short)0, GameScreen.player.sprite.direction);
                GameScreen.player.deathTime = -1L;
                GameScreen.player.recalcStats();
                GameCanvas.getInstance().scene.dialog.hud.visible = false;
                GameCanvas.getInstance().scene.dialog.hud.active = false;
                ((GameScreen)GameCanvas.getInstance().scene).resetNextMap();
            } else if(actionId == 1108) {
                this.stage.popItem();
                SaveSlotScreen slotScreen;
                (slotScreen = new SaveSlotScreen(9004)).init();
                this.stage.addItem(slotScreen);
            } else if(actionId == 1109) {
                // Labels and action ids are parallel arrays of equal length: label 123 goes with
                // 1102 (stat upgrade) and 105 with 1105 (stat info).
                ListMenu menu;
                (menu = new ListMenu((short)3)).init();
                short[] labels;
                (labels = new short[2])[0] = 123;
                labels[1] = 105;
                menu.setLabels(labels);
                short[] actions;
                (actions = new short[2])[0] = 1102;
                actions[1] = 1105;
                menu.setIds(actions);
                if(this.stage != null) {
                    this.stage.addItem(menu);
                }
            } else if(actionId == 1120) {
                if(!this.stage.isIdle()) {
                    MainMenu mainMenu;
                    if((mainMenu = (MainMenu)this.stage.findItem((short)2234)).getSelection() != null) {
                        ListMenu menu;
                        (menu = new ListMenu((short)2)).init();
                        short[] labels;
                        (labels = new short[3])[0] = 104;
                        labels[1] = 105;
                        labels[2] = 106;
                        menu.setLabels(labels);
                        short[] actions;
                        (actions = new short[3])[0] = 1100;
                        actions[1] = 1020;
                        actions[2] = 1101;
                        menu.setIds(actions);
                        if(this.stage != null) {
                            this.stage.addItem(menu);
                        }
                    }
                }
            } else if(actionId == 1121) {
                SaveSlotScreen slotScreen;
                // A load goes ahead only when the slot screen 9004 opened by 1108 exists and has a
                // selection; it clears the stage, sets loadState to 1 and stores the chosen slot
                // index.
                if((slotScreen = (SaveSlotScreen)this.stage.findItem((short)9004)) != null && slotScreen.getSelection() != null) {
                    this.stage.clearItems();
                    GameScreen.loadState = 1;
                    GameScreen.saveSlot = (byte)slotScreen.getIndex();
                }
            } else if(actionId == 1122) {
                SaveSlotScreen slotScreen;
                // Saving takes the slot index from the 9005 screen opened by 1009, without
                // checking for a selection.
                if((slotScreen = (SaveSlotScreen)this.stage.findItem((short)9005)) != null) {
                    GameScreen.saveSlot = (byte)slotScreen.getIndex();
                    GameScreen.startSave();
                }
            } else if(actionId == 1123) {
                MapScreen mapScreen;
                if((mapScreen = (MapScreen)this.stage.findItem((short)30000)) != null) {
                    // 18 is the code that KeyMap.keyToGameAction returns for fire, so this acts
                    // like a fire key press on the map screen.
                    mapScreen.onKey(18, -1);
                }
            } else if(actionId == 1124) {
                this.stage.popItem();
                ((GameScreen)GameCanvas.getInstance().scene).resetToStart();
            } else if(actionId != 1125) {
                if(actionId == 1126) {
                    OptionWidget optionWidget;
                    (optionWidget = new OptionWidget(GameData.getInfoText(177), new String[]{GameData.getInfoText(140), GameData.getInfoText(141)}, new short[]{1107, 0})).init();
                    this.stage.addItem(optionWidget);
                } else if(actionId == 1127) {
                    // Each line of the help file is followed by a newline and the result is shown
                    // as one message; an empty table shows an empty message.
                    String[] lines = EventDispatcher.loadStringTable("/help.dat");
                    StringBuffer text = new StringBuffer();

                    for(int index = 0; index < lines.length; ++index) {
                        text.append(lines[index]);
                        text.append('\n');
                    }

                    this.stage.pushMessage((short)7012, text.toString());
                } else if(actionId == 1128) {
                    StringBuffer text;
                    (text = new StringBuffer()).append(TextPanel.colorMarker);
                    text.append(' ');
                    text.append("\u5f53\u524d\u8fdb\u5ea6\u5c1a\u672a\u4fdd\u5b58,\u786e\u5b9a\u76f4\u63a5\u8fd4\u56de\u4e3b\u83dc\u5355\u4e48?");
                    // Confirming runs 1011, which drops game state and goes to the menu screen,
                    // while the other choice runs 0 and only pops.
                    this.stage.pushDialog(GameData.buttonLabels, text.toString(), new short[]{1011, 0});
                }
            }
        }

    }

    // Info text followed by the bonus amount doubled as a percentage.
    private static String formatBonus(int textId, int amount) {
        StringBuffer text;
        (text = new StringBuffer()).append(GameData.getInfoText(textId));
        // For example, textId 149 with amount 5 gives text 149 followed by "10%" and a newline.
        text.append(amount * 2);
        text.append("%\n");
        return text.toString();
    }
}
