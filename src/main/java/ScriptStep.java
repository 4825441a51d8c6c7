/**
 * One step of a level script. step[0] is the command, its arguments big-endian shorts.
 * state: 0 running, 1 done, 2 runs on while the script goes on.
 */
public class ScriptStep
{

    public byte[][] script;
    public byte scriptIndex;
    public int stepIndex;
    public int triggerIndex;
    public int state;

    // the letterbox and fade steps that run now; a newer one takes over
    private static ScriptStep letterboxStep, fadeStep;

    private int command;
    /**
     * Starts as the first argument. Wait counts it down in ms, and message swaps in the full id
     * that update compares.
     */
    private int value;
    /**
     * True for a nonzero first argument: it sets the direction of letterbox and fade, turns freeze
     * on or off, and turns bounds on or off.
     */
    private boolean on;

    /**
     * Applies the step's effect on construction. State 1 ends commands with no ongoing work at
     * once, while states 0 and 2 leave the step for update.
     */
    public ScriptStep(byte[] step, int stepIndex, int triggerIndex)
    {
        this.stepIndex = stepIndex;
        this.triggerIndex = triggerIndex;
        command = step[0];
        value = arg(step, 0);
        on = value != 0;
        state = 1;
        switch (command)
        {
        case 0: // wait ms
            state = 0;
            break;
        case 1: // message, done when closed
            // For example, an argument of 5 gives id 0x21FF0005, the same id update looks for.
            value = 0x21FF0000 | value;
            // A showing message makes this one wait in pendingMsg, which update counts as still
            // open.
            if (GameMap.showingMsg)
                GameMap.pendingMsg = value;
            else
                GameMap.showMessage(value);
            state = 0;
            break;
        case 2: // camera pan to x, y
            GameMap.lockX = value;
            GameMap.lockY = arg(step, 1);
            state = 0;
            break;
        case 3: // camera focus
            GameMap.setFocus(value == 0 ? GameMap.player : GameMap.allObjs[value]);
            break;
        case 4: // camera offset
            GameMap.offsetX = value;
            GameMap.offsetY = arg(step, 1);
            break;
        case 5: // arena bounds
            GameMap.boundsEnabled = on;
            GameMap.boundLeft = arg(step, 1);
            GameMap.boundTop = arg(step, 2);
            GameMap.boundRight = arg(step, 3);
            GameMap.boundBottom = arg(step, 4);
            GameMap.scrollLock = on && arg(step, 5) != 0;
            break;
        case 6: // letterbox in or out
            GameMap.showLetterbox = true;
            // Taking the static slot makes any earlier letterbox step end in update as superseded.
            letterboxStep = this;
            state = 2;
            break;
        case 7: // fade out or in
            GameMap.showFade = true;
            // Fade out (on) climbs from 0 to fadeLength; fade in falls from fadeLength to 0.
            GameMap.fadeTick = on ? 0 : GameMap.fadeLength;
            fadeStep = this;
            state = 2;
            break;
        case 8: // freeze
            GameMap.paused = on;
            if (!on && !GameMap.showingMsg)
                GameCore.layoutSoftkeys(24);
            break;
        case 9: // spawn
            BattleUnit unit = GameMap.spawnObject(value, arg(step, 1), arg(step, 2), arg(step, 3));
            if (unit != null)
                GameMap.managedUnits.addElement(unit);
            break;
        case 10: // end the level
            GameMap.levelDone = true;
            break;
        }
    }

    /**
     * Argument i is bytes 1 + 2i and 2 + 2i, high byte first, sign-extended through short; a step
     * too short for it gives 0. Bytes 0x01, 0xF4 give 500.
     */
    private static int arg(byte[] step, int i)
    {
        return step.length < 3 + 2 * i ? 0 : (short) (step[1 + 2 * i] << 8 | step[2 + 2 * i] & 0xFF);
    }

    /**
     * Advances a running step by dt ms. Commands with no case here were already finished by the
     * constructor.
     */
    public void update(int dt)
    {
        switch (command)
        {
        case 0:
            // A 500 ms wait at dt 50 ends on the tenth update.
            value -= dt;
            if (value <= 0)
                state = 1;
            break;
        case 1:
            if (GameMap.msgId != value && GameMap.pendingMsg != value)
                state = 1;
            break;
        case 2:
            // Both axes step on every update. A short-circuit && over both calls would skip the
            // second call while the first was false.
            boolean arrivedX = GameMap.approachX(GameMap.lockX);
            if (GameMap.approachY(GameMap.lockY) && arrivedX)
                state = 1;
            break;
        case 6:
            if (letterboxStep != this)
            {
                state = 1;
                break;
            }
            // Moves 512 per update whatever dt is, so from 0 it reaches 30 << 8 = 7680 in 15
            // updates.
            GameMap.letterbox += on ? 512 : -512;
            if (on && GameMap.letterbox >= 30 << 8)
            {
                GameMap.letterbox = 30 << 8;
                state = 1;
            }
            else if (!on && GameMap.letterbox <= 0)
            {
                GameMap.letterbox = 0;
                GameMap.showLetterbox = false;
                state = 1;
            }
            break;
        case 7:
            if (fadeStep != this)
            {
                state = 1;
                break;
            }
            GameMap.fadeTick += on ? 1 : -1;
            if (on && GameMap.fadeTick >= GameMap.fadeLength)
                state = 1;
            else if (!on && GameMap.fadeTick <= 0)
            {
                // Only a fade in hides the fade layer; a finished fade out stays shown.
                GameMap.showFade = false;
                state = 1;
            }
            break;
        }
    }
}
