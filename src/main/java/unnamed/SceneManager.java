/*
 * Keeps a stack of widgets over the game screen, draws them bottom to top, and routes keys and
 * pointer events to them top first. The last element of items is the top; soft keys go through the
 * EventDispatcher in input, which may pop items, and the GameHud's two soft-key states follow
 * whatever widget is on top. A PromptScreen in currentTarget sees keys before anything else, and a
 * type 7020 widget is held apart as transition and painted above the stack. The static
 * triggerRules, tryRule and applyRule run per-camp rule tables from EventQueue.items against a
 * unit and queue its resulting actions.
 */
package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameScreen;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SceneManager {

    public GameHud hud;
    /**
     * Widget stack, bottom at index 0 and top at the end; removeItem, addItem, clearItems and
     * popItem lock on this vector while editing it.
     */
    private Vector items;
    public EventDispatcher input;
    private LoadingScreen config;
    private Vector backlog;
    private Vector actors;
    /**
     * Type 7020 widget set by submit instead of being stacked; painted after the stack and dropped
     * once expired.
     */
    private OptionWidget transition;
    private MessageBanner effects;
    /**
     * Gets the first chance at every key in handleKey while enabled, and is passed over when
     * picking the widget for ordinary keys.
     */
    public PromptScreen currentTarget;
    public BaseScreen host;
    public MainMenu dialog;
    private boolean dirty;

    /**
     * forMenu picks CommandHandler as the input dispatcher, otherwise ActionHandler; the hud is
     * built last, bound to this manager.
     */
    public SceneManager(final LoadingScreen config, final boolean forMenu, final BaseScreen host) {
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
        if (forMenu) {
            this.input = new CommandHandler(this);
        }
        else {
            this.input = new ActionHandler(this);
        }
        this.hud = new GameHud(this);
    }

    /**
     * True when a Canvas is showing and either nothing is stacked or exactly one widget is while
     * currentTarget is active and enabled; a non-Canvas display gives false.
     */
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

    public final void pushDialog(final String[] labels, final String text, final short[] values) {
        this.submit(new OptionWidget(text, labels, values));
    }

    public final void paint(final Graphics graphics, final boolean withHud) {
        if (this.items.size() > 0) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                this.items.elementAt(i);
            }
            int first = -1;
            if (first < 0) {
                first = 0;
            }
            // Draws bottom to top so the top widget lands last. Because first is always 0, the
            // test below draws only while the stack holds fewer than ten items; expiry is still
            // handled for every item.
            for (int j = first; j < this.items.size(); ++j) {
                final Widget widget = (Widget)this.items.elementAt(j);
                if (first > this.items.size() - 10) {
                    if (widget != null) {
                        widget.paint(graphics);
                        // the top item decides the soft-key labels
                        if (j == this.items.size() - 1) {
                            // setState runs only when the top widget's labels differ from the
                            // hud's current pair.
                            if (widget.leftSoftKey != this.hud.states[0] || widget.rightSoftKey != this.hud.states[1]) {
                                this.hud.setState(widget.leftSoftKey, widget.rightSoftKey);
                            }
                            this.hud.paintMenuButton(graphics);
                        }
                    }
                }
                // An expired widget is removed and j stepped back, so the item that slides into
                // its slot is not skipped.
                if (widget.expired) {
                    this.removeItem(widget);
                    --j;
                }
                widget.dirty = false;
            }
        }
        else {
            this.dirty = false;
        }
        // With nothing stacked the hud falls back to states 1 and 16.
        if (this.items.size() == 0 && (this.hud.states[0] != 1 || this.hud.states[1] != 16)) {
            this.hud.setState((byte)1, (byte)16);
        }
        // Painted after every stacked item so it covers them.
        if (this.transition != null) {
            this.transition.paint(graphics);
            this.transition.dirty = false;
            if (this.transition.expired) {
                this.transition = null;
            }
        }
        // The hud goes last, over both the stack and the transition.
        if (withHud) {
            this.hud.paint(graphics);
        }
    }

    /**
     * Calls onHide on every stacked widget and then ticks the hud; with an empty stack neither
     * runs.
     */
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

    /**
     * The type argument is not used; the widget's type comes from the constant passed to
     * OptionWidget.
     */
    public final void pushMessage(final short type, final String text) {
        this.submit(new OptionWidget(text, (short) '\u1b64', (byte)0));
    }

    /**
     * Adds a type 7101 widget straight to items, bypassing submit and addItem: no init, no
     * handler, no removal of a 7011 item and no special placement.
     */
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

    /**
     * Points the widget's handler at this manager, then removes the topmost type 7011 item if
     * there is one, so at most one such item is dropped per call.
     */
    public final void addItem(final Widget widget) {
        widget.handler = this;
        Widget banner;
        if ((banner = this.findItem((short) 7011)) != null) {
            this.removeItem(banner);
        }
        synchronized (this.items) {
            int lastIndex;
            // type 9037 goes below the topmost 9034 item
            if (!this.items.isEmpty() && widget.type == 9037 && (lastIndex = this.findLastIndex((short) 9034)) != -99) {
                this.items.insertElementAt(widget, lastIndex);
            }
            else {
                this.items.addElement(widget);
            }
        }
    }

    /**
     * Compares each widget against 9034 from the top down and returns the index of the first
     * match, or -99 when there is none.
     */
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

    /**
     * Synchronized on the manager rather than on items. init runs before placement, and a type
     * 7020 widget replaces any current transition without entering the stack.
     */
    private synchronized void submit(final Widget widget) {
        widget.init();
        if (widget.type == 7020) {
            this.transition = (OptionWidget)widget;
            return;
        }
        this.addItem(widget);
    }

    /**
     * Empties the stack from the top down while holding the items lock.
     */
    public final void clearItems() {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                this.items.elementAt(i);
                this.items.removeElementAt(i);
            }
        }
    }

    /**
     * Removes the top widget; an empty stack is left as is.
     */
    public final void popItem() {
        synchronized (this.items) {
            if (this.items.size() > 0) {
                this.items.elementAt(this.items.size() - 1);
                this.items.removeElementAt(this.items.size() - 1);
            }
        }
    }

    /**
     * Searches from the top so the most recently added match wins; a null vector or no match gives
     * null.
     */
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

    /**
     * The first lookup is given no vector and returns null, leaving the result to the search of
     * items. Exceptions are printed and turn into null.
     */
    public final Widget findItem(final short type) {
        try {
            Widget widget;
            if ((widget = findItemByType(type, null)) == null) {
                widget = findItemByType(type, this.items);
            }
            return widget;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true when the key was consumed. The order is currentTarget first, then soft keys,
     * then the top widget, then hud digit buttons.
     */
    public final boolean handleKey(final int keyCode) {
        if (this.currentTarget != null && this.currentTarget.enabled && this.currentTarget.onKey(KeyMap.keyToGameAction(keyCode), keyCode)) {
            return true;
        }
        final byte softKeyIndex = KeyMap.softKeyIndex(keyCode);
        if (softKeyIndex != -1) {
            // Falls back to a plain EventDispatcher, whose handleAction is empty, so only popping
            // remains effective.
            if (this.input == null) {
                this.input = new EventDispatcher(this);
            }
            // Soft-key index 0 is the left key; its entry in hud.states selects the dispatch case.
            this.hud.pendingCmd = softKeyIndex;
            // With an empty stack the press is still dispatched, with no widget, but reported as
            // unconsumed.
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
                // If currentTarget is on top and something lies beneath, the key goes to the
                // widget below. When currentTarget is the only item it is not offered the key
                // again and false is returned.
                if ((widget = (Widget)this.items.elementAt(this.items.size() - 1)) == this.currentTarget && this.items.size() > 1) {
                    widget = (Widget)this.items.elementAt(this.items.size() - 2);
                }
                return widget != this.currentTarget && widget.onKey(KeyMap.keyToGameAction(keyCode), keyCode);
            }
            final byte digit;
            // With no widgets, digit keys press the matching hud button; the key is still reported
            // unconsumed.
            if ((digit = KeyMap.digitOf(keyCode)) >= 0) {
                this.hud.pressButton(digit);
            }
            return false;
        }
    }

    /**
     * Same routing as a soft-key press in handleKey, but with the state given directly and without
     * setting pendingCmd.
     */
    public final void dispatchEvent(final byte command, final boolean leftKey) {
        if (this.input == null) {
            this.input = new EventDispatcher(this);
        }
        if (this.items.isEmpty()) {
            this.input.dispatch(command, leftKey, null);
            return;
        }
        this.input.dispatch(command, leftKey, (Widget)this.items.elementAt(this.items.size() - 1));
    }

    /**
     * The MainMenu is built and initialized once and then reused. Page 2 also resets the upgrade
     * page's scroll and selection to 0, and each call adds the menu through addItem.
     */
    public final void openMenu(final int page) {
        if (this.dialog == null) {
            final Widget dialog;
            (dialog = (this.dialog = new MainMenu())).handler = this;
            ((MainMenu)dialog).init();
        }
        this.dialog.selected = (byte)page;
        this.dialog.flashFrames = 5;
        if (this.dialog.selected == 2) {
            this.dialog.upgradePage.scrollIndex = 0;
            this.dialog.upgradePage.selectedIndex = 0;
        }
        this.addItem(this.dialog);
    }

    /**
     * Offers the point to widgets from top to bottom and stops at the first that handles it; phase
     * 0 is press, 1 release and 2 drag, and any other phase matches nothing.
     */
    private boolean hitTestItems(final int x, final int y, final int phase) {
        if (this.items.size() > 0) {
            for (int i = this.items.size() - 1; i > -1; --i) {
                final Widget widget = (Widget)this.items.elementAt(i);
                if (phase == 0) {
                    if (widget.onPointerPressed(x, y)) {
                        return true;
                    }
                }
                else if (phase == 1) {
                    if (widget.onPointerReleased(x, y)) {
                        return true;
                    }
                }
                else if (phase == 2 && widget.onPointerDragged(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The hud gets the press before any stacked widget.
     */
    public final boolean hitTest(final int x, final int y) {
        return this.hud.onPointerPressed(x, y) || this.hitTestItems(x, y, 0);
    }

    /**
     * Checks the hud bar first, then offers the point to widgets with phase 1, their release
     * handlers.
     */
    public final boolean hitTestDrag(final int x, final int y) {
        if (this.hud.hitTestBar(x, y)) {
            return true;
        }
        if (this.hitTestItems(x, y, 1)) {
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

    /**
     * Leaves items null, which topItem checks for.
     */
    public SceneManager() {
    }

    /**
     * Runs the rule table for unit.camp, entry camp-1 of EventQueue.items, against one trigger.
     * Column 0 of each row is its condition kind and column 1 usually a percent; percents use
     * integer maths, so maxHp 200 with 30 gives a threshold of 60 and hp 59 passes. A unit with
     * camp 0 or 23, a camp beyond the table or a null table does nothing; otherwise flushActions
     * runs after the rows, even for an unknown trigger.
     */
    public static void triggerRules(final Unit unit, final byte trigger, final int value) {
        if (unit != null) {
            if (EventQueue.items.size() < unit.camp) {
                return;
            }
            if (unit.camp != 0) {
                if (unit.camp != 23) {
                    short[][] rules;
                    if ((rules = (short[][])EventQueue.items.elementAt(unit.camp - 1)) == null) {
                        System.out.println("null");
                        return;
                    }
                    // Trigger 1 tests standing values: kind 5 hp below the percent, kind 7 mp
                    // below, kind 8 any visible actor with dead 0 on the same map below it. Kind 8
                    // calls tryRule once per such actor, so the rule can roll several times.
                    if (trigger == 1) {
                        for (int i = 0; i < rules.length; ++i) {
                            if (rules[i][0] == 5) {
                                if (unit.hp < unit.maxHp * rules[i][1] / 100) {
                                    tryRule(unit, i);
                                }
                            }
                            else if (rules[i][0] == 7) {
                                if (unit.mp < unit.maxMp * rules[i][1] / 100) {
                                    tryRule(unit, i);
                                }
                            }
                            else if (rules[i][0] == 8) {
                                for (int size = GameScreen.world.actors.size(), j = 0; j < size; ++j) {
                                    final Unit other;
                                    if ((other = (Unit)GameScreen.world.actors.elementAt(j)).visible && other.hp < other.maxHp * rules[i][1] / 100) {
                                        if (other.dead == 0 && other.mapIndex == unit.mapIndex) {
                                            tryRule(unit, i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (trigger == 2) {
                        // Trigger 2 tries every kind 1 rule.
                        System.out.println(new StringBuffer().append("data.length = ").append(rules.length).toString());
                        for (int i = 0; i < rules.length; ++i) {
                            if (rules[i][0] == 1) {
                                tryRule(unit, i);
                            }
                        }
                    }
                    else if (trigger == 3) {
                        // Trigger 3 compares value: kind 10 with a percent of maxHp, kind 9 with
                        // column 1 directly. Kinds 4 and 6 append column 1 to skillTable row 0 or
                        // 1 before trying, and skip the rule when it is already there, so a failed
                        // roll is not retried. Kind 2 is always tried.
                        for (int i = 0; i < rules.length; ++i) {
                            if (rules[i][0] == 10) {
                                if (value > unit.maxHp * rules[i][1] / 100) {
                                    tryRule(unit, i);
                                }
                            }
                            else if (rules[i][0] == 9) {
                                if (value > rules[i][1]) {
                                    tryRule(unit, i);
                                }
                            }
                            else if (rules[i][0] == 4) {
                                if (unit.hp <= unit.maxHp * rules[i][1] / 100) {
                                    int known = 0;
                                    if (unit.skillTable != null) {
                                        for (int j = 0; j < unit.skillTable[0].length; ++j) {
                                            if (rules[i][1] == unit.skillTable[0][j]) {
                                                known = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (known == 0) {
                                        unit.skillTable[0] = GameUtil.appendShort(unit.skillTable[0], rules[i][1]);
                                        tryRule(unit, i);
                                    }
                                }
                            }
                            else if (rules[i][0] == 6) {
                                if (unit.mp < unit.maxMp * rules[i][1] / 100) {
                                    int known = 0;
                                    if (unit.skillTable != null) {
                                        for (int j = 0; j < unit.skillTable[1].length; ++j) {
                                            if (rules[i][1] == unit.skillTable[1][j]) {
                                                known = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (known == 0) {
                                        unit.skillTable[1] = GameUtil.appendShort(unit.skillTable[1], rules[i][1]);
                                        tryRule(unit, i);
                                    }
                                }
                            }
                            else if (rules[i][0] == 2) {
                                tryRule(unit, i);
                            }
                        }
                    }
                    else if (trigger == 4) {
                        // Trigger 4 tries every kind 3 rule.
                        for (int i = 0; i < rules.length; ++i) {
                            if (rules[i][0] == 3) {
                                tryRule(unit, i);
                            }
                        }
                    }
                    else if (trigger == 5) {
                        // Kind 11 tries the rule on each visible actor on a different map from
                        // unit, and tryRule looks the row up through that actor's own camp. Kinds
                        // 12, 13 and 14 need value equal to the kind, and 12 also needs the
                        // player's dead flag to be 1.
                        for (int i = 0; i < rules.length; ++i) {
                            if (rules[i][0] == 11) {
                                for (int size = GameScreen.world.actors.size(), j = 0; j < size; ++j) {
                                    final Unit target;
                                    if ((target = (Unit)GameScreen.world.actors.elementAt(j)).visible && unit.mapIndex != target.mapIndex) {
                                        tryRule(target, i);
                                    }
                                }
                            }
                            else {
                                if (rules[i][0] == 12 && value == 12) {
                                    if (GameScreen.player.dead == 1) {
                                        tryRule(unit, i);
                                    }
                                }
                                else if (rules[i][0] == 13 && value == 13) {
                                    tryRule(unit, i);
                                }
                                else if (rules[i][0] == 14 && value == 14) {
                                    tryRule(unit, i);
                                }
                            }
                        }
                    }
                    else if (trigger == 6) {
                        // Trigger 6 tries every kind 15 rule.
                        for (int i = 0; i < rules.length; ++i) {
                            if (rules[i][0] == 15) {
                                tryRule(unit, i);
                            }
                        }
                    }
                    unit.flushActions();
                    return;
                }
            }
        }
    }

    /**
     * Column 2 picks the gate and column 4 is the chance in percent; abs(nextInt() % 100) lies in
     * 0-99, so 100 always passes and 0 never does. The chance is rolled only once the gate's
     * condition holds. Modes 3 and 5 require hp below column 3 and mp below column 5, modes 4 and
     * 6 require hp and mp above column 1, mode 2 also prints the roll, and other modes do nothing.
     */
    public static void tryRule(final Unit unit, final int index) {
        final short[][] rules = (short[][])EventQueue.items.elementAt(unit.camp - 1);
        switch (rules[index][2]) {
            case 1: {
                if (Math.abs(GameUtil.random.nextInt() % 100) < rules[index][4]) {
                    applyRule(rules, index, unit);
                    return;
                }
                break;
            }
            case 2: {
                final int roll = Math.abs(GameUtil.random.nextInt() % 100);
                System.out.println(new StringBuffer().append("\u4ea7\u751f\u968f\u673a\u6570--- ").append(unit.typeId)
                        .append("   ").append(roll).append("   ").append(rules[index][4]).toString());
                if (roll < rules[index][4]) {
                    applyRule(rules, index, unit);
                    return;
                }
                break;
            }
            case 3: {
                if (unit.hp < unit.maxHp * rules[index][3] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < rules[index][4]) {
                    applyRule(rules, index, unit);
                    return;
                }
                break;
            }
            case 4: {
                if (unit.hp > unit.maxHp * rules[index][1] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < rules[index][4]) {
                    applyRule(rules, index, unit);
                    return;
                }
                break;
            }
            case 5: {
                if (unit.mp < unit.maxMp * rules[index][5] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < rules[index][4]) {
                    applyRule(rules, index, unit);
                    return;
                }
                break;
            }
            case 6: {
                if (unit.mp > unit.maxMp * rules[index][1] / 100 && Math.abs(GameUtil.random.nextInt() % 100) < rules[index][4]) {
                    applyRule(rules, index, unit);
                }
                break;
            }
            default:
                break;
        }
    }

    // Actions start at index 7 as (kind, value) pairs; -1 marks an unused slot.
    public static void applyRule(final short[][] rules, final int index, final Unit unit) {
        // The pair count is the number of columns after 6, halved and rounded down.
        for (int length = (rules[index].length - 7) / 2, i = 0; i < length; ++i) {
            if (rules[index][7 + i * 2] != -1) {
                if (rules[index][8 + i * 2] != -1) {
                    // Kind 1 absorbs the following pair when both its parts are set: with columns
                    // 7-10 as 1, 20, 3, 40 it queues 1, 20, column 5, column 6, 40 and skips the
                    // second pair.
                    if (rules[index][7 + i * 2] == 1) {
                        if (rules[index][7 + 2 * (i + 1)] != -1 && rules[index][8 + 2 * (i + 1)] != -1) {
                            unit.queueAction(new int[] { rules[index][7 + i * 2], rules[index][8 + i * 2], rules[index][5], rules[index][6], rules[index][8 + 2 * (i + 1)] });
                            ++i;
                        }
                        else {
                            unit.queueAction(new int[] { rules[index][7 + i * 2], rules[index][8 + i * 2], rules[index][5], rules[index][6] });
                        }
                    }
                    else if (rules[index][7 + i * 2] == 5) {
                        // With exactly three columns after 6 there is one pair plus a spare
                        // column, which kind 5 passes as a third value; otherwise it queues only
                        // kind and value.
                        if (rules[index].length - 7 == 3) {
                            unit.queueAction(new int[] { rules[index][7 + i * 2], rules[index][8 + i * 2], rules[index][9 + i * 2] });
                        }
                        else {
                            unit.queueAction(new int[] { rules[index][7 + i * 2], rules[index][8 + i * 2] });
                        }
                    }
                    else {
                        // Any other kind queues kind, value and columns 5 and 6.
                        unit.queueAction(new int[] { rules[index][7 + i * 2], rules[index][8 + i * 2], rules[index][5], rules[index][6] });
                    }
                }
            }
        }
    }
}
