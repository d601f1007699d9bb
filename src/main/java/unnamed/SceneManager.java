package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameScreen;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SceneManager {

    public GameHud hud;
    private Vector items;
    public EventDispatcher input;
    private LoadingScreen config;
    private Vector backlog;
    private Vector actors;
    private OptionWidget transition;
    private MessageBanner effects;
    public PromptScreen currentTarget;
    public BaseScreen host;
    public MainMenu dialog;
    private boolean dirty;

    public SceneManager(final LoadingScreen config, final boolean b, final BaseScreen host) {
        this.hud = null;
        this.items = new Vector();
        this.input = null;
        this.config = null;
        this.backlog = null;
        this.actors = null;
        this.transition = null;
        this.effects = null;
        this.currentTarget = null;
        this.host = null;
        this.dialog = null;
        this.dirty = false;
        this.config = null;
        this.host = host;
        if (b) {
            this.input = new CommandHandler(this);
        }
        else {
            this.input = new ActionHandler(this);
        }
        this.hud = new GameHud(this);
    }

    public final boolean isIdle() {
        if (!(GameUtil.display.getCurrent() instanceof Canvas)) {
            return false;
        }
        if (this.items.size() == 0) {
            return true;
        }
        if (this.items.size() == 1) {
            if (this.currentTarget != null && this.currentTarget.active && this.currentTarget.enabled) {
                return true;
            }
        }
        return false;
    }

    public final void pushDialog(final String[] array, final String s, final short[] array2) {
        this.submit(new OptionWidget(s, array, array2));
    }

    public final void paint(final Graphics graphics, final boolean b) {
        if (this.items.size() > 0) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                this.items.elementAt(i);
            }
            int intValue = -1;
            final Vector items = this.items;
            final Graphics graphics2 = graphics;
            int n = intValue;
            final SceneManager sceneManager = this;
            if (n < 0) {
                n = 0;
            }
            for (int j = n; j < items.size(); ++j) {
                final Widget widget = (Widget)items.elementAt(j);
                if (n > items.size() - 10) {
                    final int n2 = j;
                    final Widget item = widget;
                    final Graphics graphics3 = graphics2;
                    final SceneManager sceneManager2 = sceneManager;
                    if (item != null) {
                        item.paint(graphics3);
                        // the top item decides the soft-key labels
                        if (n2 == sceneManager2.items.size() - 1) {
                            if (item.initialIndex != sceneManager2.hud.states[0] || item.initialCount != sceneManager2.hud.states[1]) {
                                sceneManager2.hud.setState(item.initialIndex, item.initialCount);
                            }
                            sceneManager2.hud.paintMenuButton(graphics3);
                        }
                    }
                }
                if (widget.expired) {
                    sceneManager.removeItem(widget);
                    --j;
                }
                widget.dirty = false;
            }
        }
        else {
            this.dirty = false;
        }
        if (this.items.size() == 0 && (this.hud.states[0] != 1 || this.hud.states[1] != 16)) {
            this.hud.setState((byte)1, (byte)16);
        }
        if (this.transition != null) {
            this.transition.paint(graphics);
            this.transition.dirty = false;
            if (this.transition.expired) {
                this.transition = null;
            }
        }
        if (b) {
            this.hud.paint(graphics);
        }
    }

    public final void update() {
        if (this.items.size() > 0) {
            int i = 0;
            while (i < this.items.size()) {
                ((Widget)this.items.elementAt(i)).onHide();
                ++i;
            }
            this.hud.onTick();
        }
    }

    public final void pushMessage(final short type, final String s) {
        this.submit(new OptionWidget(s, (short) '\u1b64', (byte)0));
    }

    public final void pushEvent(final short type) {
        final OptionWidget optionWidget = new OptionWidget((short) 7101);
        this.items.addElement(optionWidget);
    }

    private void removeItem(final Widget widget) {
        if (widget != null) {
            synchronized (this.items) {
                this.items.removeElement(widget);
            }
            return;
        }
    }

    public final void addItem(final Widget handler) {
        final SceneManager sceneManager = this;
        final Widget widget = handler;
        handler.handler = sceneManager;
        Widget banner;
        if ((banner = sceneManager.findItem((short) 7011)) != null) {
            sceneManager.removeItem(banner);
        }
        synchronized (sceneManager.items) {
            int lastIndex;
            // type 9037 goes below the topmost 9034 item
            if (!sceneManager.items.isEmpty() && widget.type == 9037 && (lastIndex = sceneManager.findLastIndex((short) 9034)) != -99) {
                sceneManager.items.insertElementAt(widget, lastIndex);
            }
            else {
                sceneManager.items.addElement(widget);
            }
        }
    }

    private int findLastIndex(final short type) {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                final Widget widget = (Widget)this.items.elementAt(i);
                if (widget != null) {
                    if (widget.type == 9034) {
                        return i;
                    }
                }
            }
            return -99;
        }
    }

    private synchronized void submit(final Widget widget) {
        widget.init();
        if (widget.type == 7020) {
            this.transition = (OptionWidget)widget;
            return;
        }
        this.addItem(widget);
    }

    public final void clearItems() {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                this.items.elementAt(i);
                this.items.removeElementAt(i);
            }
        }
    }

    public final void popItem() {
        synchronized (this.items) {
            if (this.items.size() > 0) {
                this.items.elementAt(this.items.size() - 1);
                this.items.removeElementAt(this.items.size() - 1);
            }
        }
    }

    private static Widget findItemByType(final short type, final Vector vector) {
        if (vector == null) {
            return null;
        }
        if (vector.size() > 0) {
            for (int i = vector.size() - 1; i > -1; --i) {
                final Widget widget = (Widget)vector.elementAt(i);
                if (widget != null) {
                    if (widget.type == type) {
                        return widget;
                    }
                }
            }
        }
        return null;
    }

    public final Widget findItem(final short n) {
        try {
            Widget widget;
            if ((widget = findItemByType(n, null)) == null) {
                widget = findItemByType(n, this.items);
            }
            return widget;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final boolean handleKey(final int n) {
        if (this.currentTarget != null && this.currentTarget.enabled && this.currentTarget.onKey(KeyMap.keyToGameAction(n), n)) {
            return true;
        }
        final byte softKeyIndex = KeyMap.softKeyIndex(n);
        if (softKeyIndex != -1) {
            if (this.input == null) {
                this.input = new EventDispatcher(this);
            }
            this.hud.pendingCmd = softKeyIndex;
            if (this.items.isEmpty()) {
                this.input.dispatch(this.hud.states[softKeyIndex], softKeyIndex == 0, null);
                return false;
            }
            this.input.dispatch(this.hud.states[softKeyIndex], softKeyIndex == 0, (Widget)this.items.elementAt(this.items.size() - 1));
            return true;
        }
        else {
            if (this.items.size() > 0) {
                Widget widget;
                if ((widget = (Widget)this.items.elementAt(this.items.size() - 1)) == this.currentTarget && this.items.size() > 1) {
                    widget = (Widget)this.items.elementAt(this.items.size() - 2);
                }
                return widget != this.currentTarget && widget.onKey(KeyMap.keyToGameAction(n), n);
            }
            final byte digitOf;
            if ((digitOf = KeyMap.digitOf(n)) >= 0) {
                this.hud.pressButton(digitOf);
            }
            return false;
        }
    }

    public final void dispatchEvent(final byte b, final boolean b2) {
        if (this.input == null) {
            this.input = new EventDispatcher(this);
        }
        if (this.items.isEmpty()) {
            this.input.dispatch(b, b2, null);
            return;
        }
        this.input.dispatch(b, b2, (Widget)this.items.elementAt(this.items.size() - 1));
    }

    public final void openMenu(final int n) {
        if (this.dialog == null) {
            final Widget dialog;
            (dialog = (this.dialog = new MainMenu())).handler = this;
            ((MainMenu)dialog).init();
        }
        this.dialog.selected = (byte)n;
        this.dialog.flashFrames = 5;
        if (this.dialog.selected == 2) {
            this.dialog.equipPage.scrollIndex = 0;
            this.dialog.equipPage.selectedIndex = 0;
        }
        this.addItem(this.dialog);
    }

    private boolean hitTestItems(final int n, final int n2, final int n3) {
        if (this.items.size() > 0) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                final Widget widget = (Widget)this.items.elementAt(i);
                if (n3 == 0) {
                    if (widget.onPointerPressed(n, n2)) {
                        return true;
                    }
                }
                else if (n3 == 1) {
                    if (widget.onPointerReleased(n, n2)) {
                        return true;
                    }
                }
                else if (n3 == 2 && widget.onPointerDragged(n, n2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean hitTest(final int n, final int n2) {
        return this.hud.onPointerPressed(n, n2) || this.hitTestItems(n, n2, 0);
    }

    public final boolean hitTestDrag(final int n, final int n2) {
        if (this.hud.hitTestBar(n, n2)) {
            return true;
        }
        if (this.hitTestItems(n, n2, 1)) {
            return true;
        }
        return false;
    }

    public final Widget topItem() {
        if (this.items == null || this.items.isEmpty()) {
            return null;
        }
        return (Widget)this.items.elementAt(this.items.size() - 1);
    }

    public SceneManager() {
    }

    public static void triggerRules(final Unit unit, final byte b, final int n) {
        if (unit != null) {
            if (EventQueue.items.size() < unit.camp) {
                return;
            }
            if (unit.camp != 0) {
                if (unit.camp != 23) {
                    short[][] array;
                    if ((array = (short[][])EventQueue.items.elementAt(unit.camp - 1)) == null) {
                        System.out.println("null");
                        return;
                    }
                    if (b == 1) {
                        for (int i = 0; i < array.length; ++i) {
                            if (array[i][0] == 5) {
                                if (unit.hp < unit.maxHp * array[i][1] / 100) {
                                    tryRule(unit, i);
                                }
                            }
                            else if (array[i][0] == 7) {
                                if (unit.mp < unit.maxMp * array[i][1] / 100) {
                                    tryRule(unit, i);
                                }
                            }
                            else if (array[i][0] == 8) {
                                for (int size = GameScreen.world.actors.size(), j = 0; j < size; ++j) {
                                    final Unit unit2;
                                    if ((unit2 = (Unit)GameScreen.world.actors.elementAt(j)).visible && unit2.hp < unit2.maxHp * array[i][1] / 100) {
                                        if (unit2.dead == 0 && unit2.mapIndex == unit.mapIndex) {
                                            tryRule(unit, i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (b == 2) {
                        System.out.println(new StringBuffer().append("data.length = ").append(array.length).toString());
                        for (int k = 0; k < array.length; ++k) {
                            if (array[k][0] == 1) {
                                tryRule(unit, k);
                            }
                        }
                    }
                    else if (b == 3) {
                        for (int l = 0; l < array.length; ++l) {
                            if (array[l][0] == 10) {
                                if (n > unit.maxHp * array[l][1] / 100) {
                                    tryRule(unit, l);
                                }
                            }
                            else if (array[l][0] == 9) {
                                if (n > array[l][1]) {
                                    tryRule(unit, l);
                                }
                            }
                            else if (array[l][0] == 4) {
                                if (unit.hp <= unit.maxHp * array[l][1] / 100) {
                                    int n3 = 0;
                                    if (unit.skillTable != null) {
                                        for (int n2 = 0; n2 < unit.skillTable[0].length; ++n2) {
                                            if (array[l][1] == unit.skillTable[0][n2]) {
                                                n3 = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (n3 == 0) {
                                        unit.skillTable[0] = GameUtil.appendShort(unit.skillTable[0], array[l][1]);
                                        tryRule(unit, l);
                                    }
                                }
                            }
                            else if (array[l][0] == 6) {
                                if (unit.mp < unit.maxMp * array[l][1] / 100) {
                                    int n5 = 0;
                                    if (unit.skillTable != null) {
                                        for (int n6 = 0; n6 < unit.skillTable[1].length; ++n6) {
                                            if (array[l][1] == unit.skillTable[1][n6]) {
                                                n5 = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (n5 == 0) {
                                        unit.skillTable[1] = GameUtil.appendShort(unit.skillTable[1], array[l][1]);
                                        tryRule(unit, l);
                                    }
                                }
                            }
                            else if (array[l][0] == 2) {
                                tryRule(unit, l);
                            }
                        }
                    }
                    else if (b == 4) {
                        for (int n8 = 0; n8 < array.length; ++n8) {
                            if (array[n8][0] == 3) {
                                tryRule(unit, n8);
                            }
                        }
                    }
                    else if (b == 5) {
                        for (int n9 = 0; n9 < array.length; ++n9) {
                            if (array[n9][0] == 11) {
                                for (int size2 = GameScreen.world.actors.size(), n10 = 0; n10 < size2; ++n10) {
                                    final Unit target;
                                    if ((target = (Unit)GameScreen.world.actors.elementAt(n10)).visible && unit.mapIndex != target.mapIndex) {
                                        tryRule(target, n9);
                                    }
                                }
                            }
                            else {
                                if (array[n9][0] == 12 && n == 12) {
                                    if (GameScreen.player.dead == 1) {
                                        tryRule(unit, n9);
                                    }
                                }
                                else if (array[n9][0] == 13 && n == 13) {
                                    tryRule(unit, n9);
                                }
                                else if (array[n9][0] == 14 && n == 14) {
                                    tryRule(unit, n9);
                                }
                            }
                        }
                    }
                    else if (b == 6) {
                        for (int n11 = 0; n11 < array.length; ++n11) {
                            if (array[n11][0] == 15) {
                                tryRule(unit, n11);
                            }
                        }
                    }
                    unit.flushActions();
                    return;
                }
            }
        }
    }

    public static void tryRule(final Unit unit, final int n) {
        final short[][] array = (short[][])EventQueue.items.elementAt(unit.camp - 1);
        switch (array[n][2]) {
            case 1: {
                if (Math.abs(GameUtil.random.nextInt() % 100) < array[n][4]) {
                    applyRule(array, n, unit);
                    return;
                }
                break;
            }
            case 2: {
                final int abs = Math.abs(GameUtil.random.nextInt() % 100);
                System.out.println(new StringBuffer().append("\u4ea7\u751f\u968f\u673a\u6570--- ").append(unit.typeId)
                        .append("   ").append(abs).append("   ").append(array[n][4]).toString());
                if (abs < array[n][4]) {
                    applyRule(array, n, unit);
                    return;
                }
                break;
            }
            case 3: {
                if (unit.hp < unit.maxHp * array[n][3] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < array[n][4]) {
                    applyRule(array, n, unit);
                    return;
                }
                break;
            }
            case 4: {
                if (unit.hp > unit.maxHp * array[n][1] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < array[n][4]) {
                    applyRule(array, n, unit);
                    return;
                }
                break;
            }
            case 5: {
                if (unit.mp < unit.maxMp * array[n][5] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < array[n][4]) {
                    applyRule(array, n, unit);
                    return;
                }
                break;
            }
            case 6: {
                if (unit.mp > unit.maxMp * array[n][1] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < array[n][4]) {
                    applyRule(array, n, unit);
                }
                break;
            }
            default:
                break;
        }
    }

    // Actions start at index 7 as (kind, value) pairs; -1 marks an unused slot.
    public static void applyRule(final short[][] array, final int n, final Unit unit) {
        for (int length = (array[n].length - 7) / 2, i = 0; i < length; ++i) {
            if (array[n][7 + i * 2] != -1) {
                if (array[n][8 + i * 2] != -1) {
                    if (array[n][7 + i * 2] == 1) {
                        if (array[n][7 + 2 * (i + 1)] != -1 && array[n][8 + 2 * (i + 1)] != -1) {
                            unit.queueAction(new int[] { array[n][7 + i * 2], array[n][8 + i * 2], array[n][5], array[n][6], array[n][8 + 2 * (i + 1)] });
                            ++i;
                        }
                        else {
                            unit.queueAction(new int[] { array[n][7 + i * 2], array[n][8 + i * 2], array[n][5], array[n][6] });
                        }
                    }
                    else if (array[n][7 + i * 2] == 5) {
                        if (array[n].length - 7 == 3) {
                            unit.queueAction(new int[] { array[n][7 + i * 2], array[n][8 + i * 2], array[n][9 + i * 2] });
                        }
                        else {
                            unit.queueAction(new int[] { array[n][7 + i * 2], array[n][8 + i * 2] });
                        }
                    }
                    else {
                        unit.queueAction(new int[] { array[n][7 + i * 2], array[n][8 + i * 2], array[n][5], array[n][6] });
                    }
                }
            }
        }
    }
}
