/*
 * Plays scripted story scenes between levels. startScene picks a first state for the chapter and
 * queues a loading state. renderScene, called once per frame with the elapsed time, loads one
 * sprite per call, then applies queued states and draws them. Each state rebuilds a short list of
 * animated draw commands (sprites, frames of one sprite, or text ids) held in parallel arrays, and
 * drawCommands moves each one from its start to its end position over time. Text commands share
 * one typewriter counter that reveals characters, pauses for a key when the box is full and sets
 * textDone, after which the state moves to the next id. When a chapter's last state is done, or a
 * skip key is pressed, sprites are released and renderScene returns a nonzero code with
 * GameFlow.nextLevel set.
 */
import javax.microedition.lcdui.Graphics;

public final class StoryPlayer {

    /**
     * State whose commands are being drawn. 0 draws nothing, 1 is the sprite loading state, and
     * larger values are story steps whose ids run consecutively within a chapter, so finishing one
     * normally moves to id + 1.
     */
    public int currentState;
    /**
     * Next state, set by queueState and applied by advance at the start of the next renderScene; 0
     * means no change is pending.
     */
    private int pendingState;
    /**
     * First story state of the chapter chosen in startScene; it is queued once loading finishes.
     */
    private int sceneId;

    /**
     * Loaded sprites, indexed like spriteNames. Entries stay null until state 1 loads them, and
     * every command builder reads widths and heights from here, so none may run before loading
     * ends.
     */
    public Sprite[] sprites;
    /**
     * Resource paths loaded in order by state 1. The position of each entry is the sprite index
     * that commands and drawCommands refer to.
     */
    private final String[] spriteNames = {
        "/s_i0", "/s_i1", "/h_f", "/i_largo", "/i_charity", "/i_marcini",
        "/i_sullivan", "/i_freddy", "/i_domenica", "/i_zorzi",
        "/s_c1", "/s_c3", "/s_c4", "/s_c6", "/o_tinyArrow", "/m_chapt",
        "/h_f4", "/s_c2", "/s_c5"
    };
    /**
     * Parallel to spriteNames: the frame argument passed to Sprite.load for the sprite at the same
     * index.
     */
    private final int[] spriteFrames = {
        4, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Number of used slots in the command arrays below. advance resets it to 0, so each state
     * starts with an empty list.
     */
    private int commandCount;
    /**
     * Draw id per command: below 64 it is a sprites index, 64 to 127 selects a frame of
     * sprites[16], and 128 and up is a text id.
     */
    private int[] commandSprite;
    /**
     * Start position of each command; commandX2 and commandY2 hold the end position it moves to.
     */
    private int[] commandX;
    private int[] commandY;
    private int[] commandX2;
    private int[] commandY2;
    /**
     * Position computed for each command in its latest drawCommands pass.
     */
    private int[] commandCurX;
    private int[] commandCurY;
    /**
     * Time in elapsed units when each command starts to move, and how long the move lasts;
     * commandFrom and commandTo are passed to MenuScreen.easeCurve.
     */
    private int[] commandStart;
    private int[] commandDuration;
    private int[] commandFrom;
    private int[] commandTo;

    /**
     * Display mode per text id, indexed by id minus 128, so text ids must lie from 128 to 182 to
     * fit its 55 slots. drawCommands draws modes 2 and 4 without the typewriter reveal; any other
     * value uses it.
     */
    private int[] textMode;

    public TextRenderer textRenderer;
    /**
     * Time accumulated from the clamped frame deltas since advance last applied a state.
     */
    private int elapsed;
    /**
     * Value of elapsed when the current text finished; renderScene compares against it before
     * moving on.
     */
    private int textDoneAt;
    public boolean textDone;
    /**
     * Typewriter progress in sixths of a character; dividing by 6 gives the visible character
     * count.
     */
    private int charsRevealed;
    /**
     * How many lines the text has been scrolled up by key presses.
     */
    private int lineIndex;
    /**
     * Value returned by the last typewriter drawText call, compared with two line heights to
     * decide whether the box is full.
     */
    private int lastLineEnd;
    /**
     * Set when the text box is full. It stops the reveal and shows the arrow until a key scrolls
     * one line.
     */
    public boolean waitingKey;
    /**
     * True while key code 1 is held during the reveal; it triples the reveal speed.
     */
    private boolean keyHeld;
    /**
     * Next entry of spriteNames to load while in state 1.
     */
    private int loadIndex;

    /**
     * Prepares a chapter. It makes sure the title theme is looping (-1 is passed to play), maps
     * the chapter index to its first state, and allocates fresh 16-slot command arrays, an empty
     * sprite table and new text state. It then queues state 1, so the next renderScene starts
     * loading. An index with no case keeps whatever sceneId held before.
     */
    public final void startScene(int sceneIndex) {
        if (!SoundManager.getInstance().playing) {
            SoundManager.getInstance().play(SoundManager.getInstance().load("/TitleThemeSP"), -1);
        }

        // Most chapters start on a title state whose card slides in before the dialogue; for
        // example 1 maps to 100. Index 0 maps to 3 and index 5 to 701, which start without one.
        switch (sceneIndex) {
            case 0: sceneId = 3; break;
            case 1: sceneId = 100; break;
            case 2: sceneId = 301; break;
            case 4: sceneId = 601; break;
            case 5: sceneId = 701; break;
            case 6: sceneId = 200; break;
            case 7: sceneId = 400; break;
            case 8: sceneId = 500; break;
        }

        // Sixteen slots per array is the upper bound on commands one state may add; advance never
        // adds more than five.
        commandCount = 0;
        commandSprite = new int[16];
        commandX = new int[16];
        commandY = new int[16];
        commandX2 = new int[16];
        commandY2 = new int[16];
        commandCurX = new int[16];
        commandCurY = new int[16];
        commandStart = new int[16];
        commandDuration = new int[16];
        commandFrom = new int[16];
        commandTo = new int[16];

        // The table starts all null. State 1 fills it one entry per frame, which is why
        // queueState(1) comes last.
        sprites = new Sprite[spriteNames.length];
        for (int i = 0; i < spriteNames.length; i++) {
            sprites[i] = null;
        }

        // 55 entries cover text ids 128 through 182.
        textMode = new int[55];
        textRenderer = new TextRenderer();
        queueState(1);
    }

    /**
     * Records the next state without applying it and resets the typewriter, so the new state's
     * text begins at its first character on its first line. advance applies it at the start of the
     * next renderScene.
     */
    private void queueState(int state) {
        pendingState = state;
        charsRevealed = 0;
        textDone = false;
        lineIndex = 0;
        waitingKey = false;
    }

    /**
     * Applies a pending state, resetting elapsed so command start times count from the switch, and
     * rebuilds the command list for it. Each case adds commands in draw order: background first,
     * then a character sprite, then text, then sprite 15 and the chapter number. For example, 202
     * adds five commands: sprite 17, sprite 3, narration 168 and the two portrait commands.
     */
    private void advance() {
        // Called every frame. With nothing pending, the current commands and timers keep running.
        if (pendingState == 0) {
            return;
        }

        currentState = pendingState;
        pendingState = 0;
        elapsed = 0;
        commandCount = 0;

        switch (currentState) {
            // Loading state: restart the index so renderScene loads from the first entry of
            // spriteNames.
            case 1:
                loadIndex = 0;
                return;

            case 2:
                placeSpriteCentered(0, true);
                textDone = true;
                return;

            case 3:
                placeSpriteCentered(0, true);
                showText(128);
                return;

            case 4:
                placeSpriteCentered(0, false);
                placeSpriteLeft(4);
                showNarration(129);
                return;

            case 5:
                placeSpriteCentered(0, false);
                placeSpriteLeft(3);
                showNarration(130);
                return;

            case 6:
                placeSpriteCentered(0, false);
                placeSpriteLeft(4);
                showNarration(131);
                return;

            case 7:
                placeSpriteCentered(0, false);
                placeSpriteLeft(5);
                showNarration(132);
                return;

            case 8:
                placeSpriteCentered(1, true);
                showText(133);
                return;

            case 9:
                placeSpriteCentered(1, false);
                placeSpriteLeft(6);
                showNarration(134);
                return;

            case 10:
                placeSpriteCentered(1, false);
                placeSpriteLeft(3);
                showNarration(135);
                return;

            case 11:
                placeSpriteCentered(1, false);
                placeSpriteLeft(6);
                showNarration(136);
                return;

            case 12:
                placeSpriteCentered(1, false);
                placeSpriteLeft(3);
                showNarration(137);
                return;

            // Title card: a background, a subtitle sliding in from the right, and sprite 15 with
            // the chapter number dropping from above. textDone is set directly because a subtitle
            // has no typewriter reveal, so only the wait or a key is needed to move on.
            case 100:
                placeSpriteCentered(10, false);
                showSubtitle(138, true);
                showDialogPortrait(1, true);
                textDone = true;
                return;

            // From here on the portrait commands use the false flag. They are placed at their
            // resting spot and do not animate again.
            case 101:
                placeSpriteCentered(10, false);
                showText(139);
                showDialogPortrait(1, false);
                return;

            case 102:
                placeSpriteCentered(10, false);
                showPrompt(140);
                showDialogPortrait(1, false);
                return;

            case 200:
                placeSpriteCentered(17, false);
                showSubtitle(166, true);
                showDialogPortrait(2, true);
                textDone = true;
                return;

            case 201:
                placeSpriteCentered(17, false);
                showText(167);
                showDialogPortrait(2, false);
                return;

            case 202:
                placeSpriteCentered(17, false);
                placeSpriteLeft(3);
                showNarration(168);
                showDialogPortrait(2, false);
                return;

            case 203:
                placeSpriteCentered(17, false);
                placeSpriteLeft(6);
                showNarration(169);
                showDialogPortrait(2, false);
                return;

            case 204:
                placeSpriteCentered(17, false);
                placeSpriteLeft(3);
                showNarration(170);
                showDialogPortrait(2, false);
                return;

            case 205:
                placeSpriteCentered(17, false);
                showPrompt(171);
                showDialogPortrait(2, false);
                return;

            case 301:
                placeSpriteCentered(11, false);
                showSubtitle(143, true);
                showDialogPortrait(3, true);
                textDone = true;
                return;

            case 302:
                placeSpriteCentered(11, false);
                showText(144);
                showDialogPortrait(3, false);
                return;

            case 303:
                placeSpriteCentered(11, false);
                placeSpriteLeft(5);
                showNarration(145);
                showDialogPortrait(3, false);
                return;

            case 304:
                placeSpriteCentered(11, false);
                placeSpriteLeft(8);
                showNarration(146);
                showDialogPortrait(3, false);
                return;

            case 305:
                placeSpriteCentered(11, false);
                placeSpriteLeft(3);
                showNarration(147);
                showDialogPortrait(3, false);
                return;

            case 306:
                placeSpriteCentered(11, false);
                showPrompt(148);
                showDialogPortrait(3, false);
                return;

            case 400:
                placeSpriteCentered(12, false);
                showSubtitle(172, true);
                showDialogPortrait(4, true);
                textDone = true;
                return;

            case 401:
                placeSpriteCentered(12, false);
                showText(173);
                showDialogPortrait(4, false);
                return;

            case 402:
                placeSpriteCentered(12, false);
                placeSpriteLeft(8);
                showNarration(174);
                showDialogPortrait(4, false);
                return;

            case 403:
                placeSpriteCentered(12, false);
                placeSpriteLeft(3);
                showNarration(175);
                showDialogPortrait(4, false);
                return;

            case 404:
                placeSpriteCentered(12, false);
                showPrompt(176);
                showDialogPortrait(4, false);
                return;

            case 500:
                placeSpriteCentered(18, false);
                showSubtitle(177, true);
                showDialogPortrait(5, true);
                textDone = true;
                return;

            case 501:
                placeSpriteCentered(18, false);
                showText(178);
                showDialogPortrait(5, false);
                return;

            case 502:
                placeSpriteCentered(18, false);
                placeSpriteLeft(7);
                showNarration(179);
                showDialogPortrait(5, false);
                return;

            case 503:
                placeSpriteCentered(18, false);
                placeSpriteLeft(3);
                showNarration(180);
                showDialogPortrait(5, false);
                return;

            case 504:
                placeSpriteCentered(18, false);
                showPrompt(181);
                showDialogPortrait(5, false);
                return;

            case 601:
                placeSpriteCentered(13, false);
                showSubtitle(153, true);
                showDialogPortrait(6, true);
                textDone = true;
                return;

            case 602:
                placeSpriteCentered(13, false);
                showText(154);
                showDialogPortrait(6, false);
                return;

            case 603:
                placeSpriteCentered(13, false);
                placeSpriteLeft(6);
                showNarration(155);
                showDialogPortrait(6, false);
                return;

            case 604:
                placeSpriteCentered(13, false);
                placeSpriteLeft(3);
                showNarration(156);
                showDialogPortrait(6, false);
                return;

            case 605:
                placeSpriteCentered(13, false);
                placeSpriteLeft(6);
                showNarration(157);
                showDialogPortrait(6, false);
                return;

            case 606:
                placeSpriteCentered(13, false);
                placeSpriteLeft(3);
                showNarration(158);
                showDialogPortrait(6, false);
                return;

            case 607:
                placeSpriteCentered(13, false);
                showPrompt(159);
                showDialogPortrait(6, false);
                return;

            // This chapter has no subtitle or portrait; its first state shows only the background
            // and is marked done.
            case 701:
                placeSpriteCentered(13, false);
                textDone = true;
                return;

            case 702:
                placeSpriteCentered(13, false);
                showText(160);
                return;

            case 703:
                placeSpriteCentered(13, false);
                placeSpriteLeft(4);
                showNarration(161);
                return;

            case 704:
                placeSpriteCentered(13, false);
                placeSpriteLeft(3);
                showNarration(162);
                return;

            case 705:
                placeSpriteCentered(13, false);
                placeSpriteLeft(6);
                showNarration(163);
                return;

            case 706:
                placeSpriteCentered(13, false);
                placeSpriteLeft(3);
                showNarration(164);
                return;

            // 707 is the last story state. renderScene ends the scene after it instead of moving
            // to 708.
            case 707:
                placeSpriteCentered(13, false);
                showNarration(165);
                return;
        }
    }

    /**
     * Adds a screen-centered sprite command. The center uses (W - w) >> 1, because subtraction
     * binds before the shift; for example, W 176 and w 120 give 28. The move waits until elapsed
     * 102 and lasts 102 units. With the flag clear, start and end are equal, so the sprite does
     * not move.
     */
    private void placeSpriteCentered(int index, boolean centered) {
        // when the flag is set the sprite starts off the right edge and slides to the center
        int x = GameCanvas.width;
        if (!centered) {
            x = GameCanvas.width - sprites[index].width >> 1;
        }
        addCommand(index, x, (GameCanvas.height - sprites[index].height >> 1), (GameCanvas.width - sprites[index].width >> 1), (GameCanvas.height - sprites[index].height >> 1), 102, 102, 0, 128);
    }

    /**
     * Adds a mode 1 text command at a fixed point: horizontally centered, 4 pixels below the
     * bottom edge of a sprites[10]-sized box centered on screen. For H 208 and a box height of 100
     * that is (308 >> 1) + 4 = 158. Start and end are equal, so the timing does not move it; the
     * reveal is driven by charsRevealed instead.
     */
    private void showText(int textId) {
        textMode[textId - 128] = 1;
        addCommand(textId, GameCanvas.width / 2, (GameCanvas.height + sprites[10].height >> 1) + 4, (GameCanvas.width / 2), (GameCanvas.height + sprites[10].height >> 1) + 4, 51, 204, 0, 128);
    }

    /**
     * Same placement as showText but with mode 3. drawCommands does not branch on mode 3, so this
     * line is revealed by the typewriter like modes 0 and 1.
     */
    private void showPrompt(int textId) {
        textMode[textId - 128] = 3;
        addCommand(textId, GameCanvas.width / 2, (GameCanvas.height + sprites[10].height >> 1) + 4, (GameCanvas.width / 2), (GameCanvas.height + sprites[10].height >> 1) + 4, 51, 204, 0, 128);
    }

    /**
     * Mode 0 variant of the same centered text command; textId minus 128 must fall within
     * textMode.
     */
    private void showNarration(int textId) {
        textMode[textId - 128] = 0;
        addCommand(textId, GameCanvas.width / 2, (GameCanvas.height + sprites[10].height >> 1) + 4, (GameCanvas.width / 2), (GameCanvas.height + sprites[10].height >> 1) + 4, 51, 204, 0, 128);
    }

    /**
     * Adds a mode 2 subtitle at the top-left of the sprites[10] box, 7 pixels down; drawCommands
     * draws it whole, 6 pixels higher, without the reveal. With the flag set it starts at x = W
     * and slides left into place between elapsed 25 and 127.
     */
    private void showSubtitle(int textId, boolean centered) {
        textMode[textId - 128] = 2;
        int x = GameCanvas.width;
        if (!centered) {
            x = (GameCanvas.width - sprites[10].width >> 1);
        }
        addCommand(textId, x, (GameCanvas.height - sprites[10].height >> 1) + 7, (GameCanvas.width - sprites[10].width >> 1), (GameCanvas.height - sprites[10].height >> 1) + 7, 25, 102, 0, 128);
    }

    /**
     * Adds two commands that move together. The first is sprite 15, set above the sprites[10] box
     * by 5/4 of its own height. The second is the chapter number, 3 pixels right of sprite 15 and
     * 3 pixels below its top. With the flag set they start at y -100 and -97 and drop to their
     * resting places between elapsed 25 and 127; without it they start there.
     */
    private void showDialogPortrait(int portrait, boolean centered) {
        int portraitY = -100;
        if (!centered) {
            portraitY = (GameCanvas.height - sprites[10].height >> 1) - sprites[15].height * 5 / 4;
        }

        addCommand(15, (GameCanvas.width - sprites[10].width >> 1), portraitY, (GameCanvas.width - sprites[10].width >> 1), (GameCanvas.height - sprites[10].height >> 1) - sprites[15].height * 5 / 4, 25, 102, 0, 128);

        // ids 64..69 select a frame of the chapter number sprite
        int portraitSprite = 0;
        // Values outside 1 to 6 leave id 0, which drawCommands treats as sprites[0].
        switch (portrait) {
            case 1:
                portraitSprite = 64;
                break;
            case 2:
                portraitSprite = 65;
                break;
            case 3:
                portraitSprite = 66;
                break;
            case 4:
                portraitSprite = 67;
                break;
            case 5:
                portraitSprite = 68;
                break;
            case 6:
                portraitSprite = 69;
                break;
        }

        addCommand(portraitSprite, (GameCanvas.width - sprites[10].width >> 1) + sprites[15].width + 3, portraitY + 3, (GameCanvas.width - sprites[10].width >> 1) + sprites[15].width + 3, (GameCanvas.height - sprites[10].height >> 1) - sprites[15].height * 5 / 4 + 3, 25, 102, 0, 128);
    }

    /**
     * Places a character sprite with its left edge on the left edge of a centered sprites[0], and
     * its bottom 3 pixels below sprites[0]'s bottom. For example, H 208, a sprites[0] height of
     * 120 and a 50-pixel sprite give y = 44 + 120 - 50 + 3 = 117, so its bottom sits at 167. Start
     * and end match, so it appears without moving.
     */
    private void placeSpriteLeft(int index) {
        addCommand(index, (GameCanvas.width - sprites[0].width >> 1), (GameCanvas.height - sprites[0].height) / 2 + sprites[0].height - sprites[index].height + 3, (GameCanvas.width - sprites[0].width >> 1), (GameCanvas.height - sprites[0].height) / 2 + sprites[0].height - sprites[index].height + 3, 102, 102, 0, 128);
    }

    /**
     * Appends one command at slot commandCount and bumps the count. More than 16 adds between
     * resets throw ArrayIndexOutOfBoundsException. The current-position slot is seeded with the
     * start position, so it holds a value before the first draw.
     */
    private void addCommand(int sprite, int x, int y, int x2, int y2, int start, int duration, int from, int to) {
        commandSprite[commandCount] = sprite;
        commandX[commandCount] = x;
        commandY[commandCount] = y;
        commandCurX[commandCount] = x;
        commandY[commandCount] = y;
        commandX2[commandCount] = x2;
        commandY2[commandCount] = y2;
        commandStart[commandCount] = start;
        commandDuration[commandCount] = duration;
        commandFrom[commandCount] = from;
        commandTo[commandCount] = to;
        commandCount++;
    }

    /**
     * Runs one frame: clamps delta, advances time, applies any pending state, then either loads a
     * sprite (state 1) or draws the commands and handles skip and advance input. It returns 0 to
     * stay in the scene. When the scene ends, it releases sprites, sets GameFlow.nextLevel and
     * returns one of the power-of-two codes 1<<24, 1<<25, 1<<26 or 1<<27.
     */
    public final int renderScene(Graphics graphics, int delta) {
        // Restarts the looping title theme when GameFlow asks for it and nothing is playing.
        if (GameFlow.titleMusicPending && !SoundManager.getInstance().playing) {
            SoundManager.getInstance().play(SoundManager.getInstance().load("/TitleThemeSP"), -1);
        }

        // A long gap between frames, such as a delta of 300, counts as only 128, so the reveal and
        // the animations cannot jump far in one call.
        if (delta > 128) {
            delta = 128;
        }

        // elapsed grows before advance runs. If a state is applied now, advance sets it back to 0,
        // so a new state's commands count from this frame.
        elapsed += delta;
        advance();

        // State 1 skips the black clear.
        if (currentState != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        }

        switch (currentState) {
            case 0:
                break;

            case 1:
                // load one sprite per frame
                if (sprites[loadIndex] == null && spriteNames[loadIndex] != null) {
                    // Entry 2 is loaded with a palette read from /pal_font4.pal and the true flag;
                    // it is the sprite every drawText call here uses.
                    if (loadIndex == 2) {
                        sprites[loadIndex] = Sprite.load(spriteNames[loadIndex], spriteFrames[loadIndex], null, Sprite.loadPalette("/pal_font4.pal", true), true);
                    } else {
                        sprites[loadIndex] = Sprite.load(spriteNames[loadIndex], spriteFrames[loadIndex], null, null, false);
                    }
                }

                // The index advances even when the entry was already loaded, so loading takes one
                // call per entry, 19 calls here. It then queues the chapter's first state and
                // resets GameFlow.flow.
                loadIndex++;
                if (loadIndex >= spriteNames.length) {
                    queueState(sceneId);
                    GameFlow.flow.reset();
                }
                break;

            default:
                // Commands are drawn before input is read, so the frame that finishes the text
                // also shows it.
                drawCommands(graphics, delta);

                // Either skip key ends the scene at once. The chapter is picked from the state
                // range; for example, 303 falls below 400 and gives level 3 with 1<<25.
                if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(32)) {
                    GameFlow.flow.showLoading(graphics);
                    SoundManager.getInstance().stop();
                    releaseSprites();

                    if (currentState < 200) {
                        GameFlow.nextLevel = 1;
                        return 33554432;
                    }

                    if (currentState < 301) {
                        GameFlow.nextLevel = 2;
                        return 67108864;
                    }

                    if (currentState < 400) {
                        GameFlow.nextLevel = 3;
                        return 33554432;
                    }

                    if (currentState < 500) {
                        GameFlow.nextLevel = 4;
                        return 67108864;
                    }

                    if (currentState < 601) {
                        GameFlow.nextLevel = 5;
                        return 134217728;
                    }

                    if (currentState < 701) {
                        GameFlow.nextLevel = 6;
                        return 33554432;
                    }

                    // States from 701 up lead back to level 1 with 1<<24.
                    GameFlow.nextLevel = 1;
                    return 16777216;
                }

                // A finished state moves on once elapsed is more than 400 units past textDoneAt,
                // or as soon as key 1 is down. After a normal transition, such as 12 to 100,
                // textDoneAt is 0 and elapsed restarts at 0, so a title card reached that way
                // stays for just over 400 units.
                if (textDone && (elapsed - textDoneAt > 400 || GameCanvas.isKeyDown(1))) {
                    // State 12 ends the first block by jumping to 100 instead of 13.
                    if (currentState == 12) {
                        queueState(100);
                        break;
                    }

                    // Last state of a chapter. While showLoading returns true the call returns 0,
                    // and since textDone stays set the same branch runs again next frame. Once it
                    // returns false the scene is torn down and the next level's code is returned.
                    if (currentState == 102) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 1;
                        return 33554432;
                    }

                    if (currentState == 205) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 2;
                        return 67108864;
                    }

                    if (currentState == 306) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 3;
                        return 33554432;
                    }

                    if (currentState == 404) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 4;
                        return 67108864;
                    }

                    if (currentState == 504) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 5;
                        return 134217728;
                    }

                    if (currentState == 607) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 6;
                        return 33554432;
                    }

                    if (currentState == 707) {
                        if (GameFlow.flow.showLoading(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        releaseSprites();
                        GameFlow.nextLevel = 1;
                        return 16777216;
                    }

                    // Any other finished state moves to the next id; advance applies it on the
                    // next call.
                    queueState(currentState + 1);
                    textDoneAt = 0;
                }
                break;
        }

        // Text paging input only applies once a story state is active.
        if (currentState != 0 && currentState != 1) {
            // While the box is full, key 16 or key 1 scrolls one line and resumes the reveal;
            // keyHeld keeps its value during the pause.
            if (waitingKey) {
                if ((GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(1)) && !textDone) {
                    lineIndex++;
                    waitingKey = false;
                }
            } else if (GameCanvas.isKeyDown(1)) {
                if (!textDone) {
                    keyHeld = true;
                }
            } else {
                keyHeld = false;
            }

            // The arrow prompt is drawn at bottom center after the commands, so it sits on top of
            // them.
            if (waitingKey && !textDone) {
                sprites[14].draw(graphics, 0, GameCanvas.width / 2 - sprites[14].width / 2, GameCanvas.height - sprites[14].height + 1);
            }
        }

        return 0;
    }

    /**
     * Clears every table entry so the sprites can be collected, then calls Sprite.releaseAll and
     * System.gc. The table must be refilled through startScene before anything is drawn again.
     */
    private void releaseSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        Sprite.releaseAll();
        System.gc();
    }

    /**
     * Draws each command in list order, so later commands appear on top. Progress is fixed point,
     * ((elapsed - start) << 8) / duration, on a 0 to 256 scale. With start 102 and duration 102,
     * elapsed 153 gives 128, halfway, before easing and MenuScreen.lerp between start and end.
     * Before a command's start the progress is negative, and duration must be nonzero.
     */
    private void drawCommands(Graphics graphics, int delta) {
        for (int i = 0; i < commandCount; i++) {
            int progressIndex = elapsed - commandStart[i];
            int progress = (progressIndex << 8) / commandDuration[i];
            int eased = MenuScreen.easeCurve(commandFrom[i] >> 0, commandTo[i] >> 0, progress);
            int curX = MenuScreen.lerp(commandX[i], commandX2[i], eased);
            int curY = MenuScreen.lerp(commandY[i], commandY2[i], eased);
            commandCurX[i] = curX;
            commandCurY[i] = curY;

            // Ids below 64 are indexes into sprites and are drawn at frame 0.
            if (commandSprite[i] < 64) {
                sprites[commandSprite[i]].draw(graphics, 0, curX, curY);
                continue;
            }

            // Ids 64 to 69 draw frames 0 to 5 of sprites[16]; other ids in this range draw
            // nothing.
            if (commandSprite[i] < 128) {
                switch (commandSprite[i]) {
                    case 64:
                        sprites[16].draw(graphics, 0, curX, curY);
                        break;
                    case 65:
                        sprites[16].draw(graphics, 1, curX, curY);
                        break;
                    case 66:
                        sprites[16].draw(graphics, 2, curX, curY);
                        break;
                    case 67:
                        sprites[16].draw(graphics, 3, curX, curY);
                        break;
                    case 68:
                        sprites[16].draw(graphics, 4, curX, curY);
                        break;
                    case 69:
                        sprites[16].draw(graphics, 5, curX, curY);
                        break;
                }
                continue;
            }

            // The remaining ids are text, each mapped to a fixed string; every text id that
            // advance uses has a case here.
            String text = null;

            switch (commandSprite[i]) {
                case 128:
                    text = "Paris, France: Wednesday, 14:00 Aboard a site seeing boat on the river Seine.";
                    break;
                case 129:
                    text = "Charity: Largo, why don't you come with me to Venice? It's the perfect time for Venice!";
                    break;
                case 130:
                    text = "Largo: I have an important meeting concerning Winch Corp's oil interests that I can't get out of.";
                    break;
                case 131:
                    text = "Charity: Meeting! You used to be so wild and carefree. Sigh...";
                    break;
                case 132:
                    text = "Marchini: .........";
                    break;
                case 133:
                    text = "New York, United States (Thursday 09:15) At Winch Corporation's headquarters.";
                    break;
                case 134:
                    text = "Sullivan: Largo, this fax just came in! What do you make of it?";
                    break;
                case 135:
                    text = "Largo: John, something about this fax tells me that it is something I should take care of personally.";
                    break;
                case 136:
                    text = "Sullivan: I don't like it. It could be an attempt to kidnap you. You are billionaire after all.";
                    break;
                case 137:
                    text = "Largo: Don't worry about me John, I can take care of myself.";
                    break;
                case 138:
                    text = "Zorzi's message";
                    break;
                case 139:
                    text = "Venice, Italy (Saturday 01:30) Along the Grand Canal.";
                    break;
                case 140:
                    text = "Find the informant.";
                    break;
                case 143:
                    text = "Marchini's move";
                    break;
                case 144:
                    text = "Venice, Italy (Saturday 09:00) Domenica's house.";
                    break;
                case 145:
                    text = "Marchini: You'll be joining your friend Charity.";
                    break;
                case 146:
                    text = "Domenica: To hell I will.... Help! Largo!";
                    break;
                case 147:
                    text = "Largo: .........";
                    break;
                case 148:
                    text = "Follow Marchini and rescue Domenica.";
                    break;
                case 153:
                    text = "Last chance";
                    break;
                case 154:
                    text = "New York, United States (Saturday 17:30) Entrance to the Winch Corporation\u2019s head office.";
                    break;
                case 155:
                    text = "Sullivan: I took care of the police and they understand our situation. The building is currently being evacuated. Largo... I think the bombs are in the building...";
                    break;
                case 156:
                    text = "Largo: I have to go! Time is running out for Charity.";
                    break;
                case 157:
                    text = "Sullivan: Good luck Largo!";
                    break;
                case 158:
                    text = "Largo: Thanks John. I'll need it.";
                    break;
                case 159:
                    text = "Press the 5 key near a bomb to disarm it.";
                    break;
                case 160:
                    text = "New York, United States (Saturday 18:00) Roof top of the Winch Head Office building.";
                    break;
                case 161:
                    text = "Charity: Largo! I was so scared! Marchini was going to blow up the Winch Head office along with you and me!!!";
                    break;
                case 162:
                    text = "Largo: It's all over now.";
                    break;
                case 163:
                    text = "Sullivan: Largo! Are you and Charity ok?";
                    break;
                case 164:
                    text = "Largo: Yeah, we are ok, thank you. Just contact the police and have them arrest Cotton. I want to make sure that he is put away for a very long time.";
                    break;
                case 165:
                    text = "With Charity as a witness and evidence found on Marchini, Largo has enough evidence for the Police to have Cotton arrested for attempted murder. It is assured that Cotton will be in jail for a long time to come.......";
                    break;
                case 166:
                    text = "Fast getaway";
                    break;
                case 167:
                    text = "Venice, Italy (Saturday 02:00) In a power boat on the canals of Venice.";
                    break;
                case 168:
                    text = "Largo: John, It seems a \"Mr.Brown\" has it in for us. I want you to see what you can find out. In the mean time I am going lay low at a friend's.";
                    break;
                case 169:
                    text = "Sullivan: Ok Largo, I'll see what I can find out. Will you be back in time for the important...";
                    break;
                case 170:
                    text = "Largo: John... I have to go. I have to deal with some uninvited guests.";
                    break;
                case 171:
                    text = "Keep Largo's boat from being destroyed by the obstacles.";
                    break;
                case 172:
                    text = "Areckless chase";
                    break;
                case 173:
                    text = "Venice, Italy (Saturday 09:30) Along the Grand Canal.";
                    break;
                case 174:
                    text = "Domenica: Largo! They have Charity! Quick he is getting away with her.";
                    break;
                case 175:
                    text = "Largo: We\u2019ll take that boat over there. I can hotwire this boat in a second.";
                    break;
                case 176:
                    text = "Avoid the destruction of any police boats, while follow Marchini to rescue Charity.";
                    break;
                case 177:
                    text = "Freddy's stunts";
                    break;
                case 178:
                    text = "New York, United States (Saturday 16:00) JFK Airport.";
                    break;
                case 179:
                    text = "Freddy: Largo the no tolerance NYPD are never going to let us fly this helicopter through the city.";
                    break;
                case 180:
                    text = "Largo: I don't give a damn! We won't make in time if we don't.";
                    break;
                case 181:
                    text = "Dodge the buildings and helicopters.";
                    break;
                case 182:
                    text = "Loading";
                    break;
            }

            // length sets the typewriter target of length * 6 units.
            int length = text.length();

            // Mode 2 subtitles are drawn whole and never touch the shared reveal counters.
            if (textMode[commandSprite[i] - 128] == 2) {
                textRenderer.drawText(graphics, sprites[2], text, curX, curY - 6);
                continue;
            }

            if (textMode[commandSprite[i] - 128] == 4) {
                textRenderer.drawText(graphics, sprites[2], text, length, 0, 100, (GameCanvas.width - sprites[0].width) / 2, (GameCanvas.width + sprites[0].width) / 2, curX, curY, 1, 1);
                continue;
            }

            // typewriter reveal: six time units per character, faster while the key is held
            int oldChars = charsRevealed / 6;

            // No growth while waiting for a key. Holding the key triples it, so a delta of 40 adds
            // 120 units (20 characters) instead of 40.
            if (!waitingKey) {
                if (keyHeld) {
                    charsRevealed += delta * 3;
                } else {
                    charsRevealed += delta;
                }
            }

            if (charsRevealed + (lineIndex + 1) * 12 >= length * 6 && !textDone) {
                charsRevealed = length * 6;
                textDone = true;
                textDoneAt = elapsed;
            }

            int newChars = charsRevealed / 6;
            // Line height is measured from a sample of letters drawn with the text sprite. It is
            // used both to shift the text up by lineIndex lines and to size the two-line box.
            int lineSpacing = textRenderer.measureHeight(sprites[2], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
            // Draws the revealed prefix, using the edges of a centered sprites[0] as horizontal
            // bounds and moving the text up one line height per scrolled line. The returned value
            // is kept in lastLineEnd for the full-box check.
            lastLineEnd = textRenderer.drawText(graphics, sprites[2], text, charsRevealed / 6, lineIndex, 2, (GameCanvas.width - sprites[0].width) / 2, (GameCanvas.width + sprites[0].width) / 2 - 2, 1, curY - lineIndex * lineSpacing, 3, 0);

            // the text box is full when more characters were revealed than its two lines hold
            if (oldChars != newChars && lastLineEnd > lineSpacing * 2) {
                waitingKey = true;
            }
        }
    }
}
