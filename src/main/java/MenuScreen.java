import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Resource paths for the menu sprites, indexed like sprites and spriteFlags. Slot 0 is null,
     * so the loader skips it and sprites[0] stays null. Other code reaches these by index: 1 and 2
     * are the stacked title images, 3 to 5 belong to the title animation, 6 holds the panel-edge
     * and scroll-indicator frames, 8 is the sprite the TextRenderer draws with, and 9 is the tile
     * that fills the panels.
     */
    private final String[] spritePaths = {null, STR_sprite_universal, STR_sprite_universal2, STR_sprite_game1, STR_sprite_game2,
            STR_sprite_cpr, STR_sprite_credits, STR_sprite_credits2, STR_sprite_font, STR_sprite_backgroundMAIN};
    /**
     * Second argument of Sprite.load for each slot of spritePaths; both arrays must keep the same
     * length because the loader indexes both with loadIndex.
     */
    private final int[] spriteFlags = {4, 0, 0, 0, 0, 0, 0, 1, 0, 0};
    /**
     * Current screen number, changed only by updateState, so it stays fixed for the whole of a
     * frame; objsUpdate also reads it to pick labels.
     */
    public int state = 0;
    /**
     * Target of the pending transition; it is only meaningful while updateStateNow is nonzero.
     */
    private int nextState = 0;
    /**
     * Nonzero while a transition is queued. When bit 4 is set, updateState switches the state
     * without rebuilding the object table.
     */
    private int updateStateNow = 0;
    /**
     * Wall-clock time of the last setState. State 15 uses it to advance after 4000 ms and state 16
     * to exit after 2000 ms.
     */
    private long timeStart = 0;
    public Sprite[] sprites;
    /**
     * Next sprite slot to load in state 1; it advances once per frame, so loading is spread over
     * several frames.
     */
    private int loadIndex;
    /**
     * Used only inside initialize to paint bgImage, then released.
     */
    private Background back;
    /**
     * Screen-sized image that every menu screen draws first; freed in unloadResources.
     */
    private Image bgImage;
    public Sprite logo;
    /**
     * Number of live slots in the parallel obj arrays below, each slot being one animated sprite
     * or widget. Nothing checks the bound, so one layout may add at most 20 objects; the layouts
     * built in updateState stay below that.
     */
    private int objsMax;
    /**
     * A type below 128 is an index into sprites; 128 and above selects a widget drawn in
     * objsUpdate, with 132 plus n being row n of the current menu.
     */
    private int[] objType;
    /**
     * Start point of the slot's current animation.
     */
    private int[] objPosX;
    private int[] objPosY;
    /**
     * End point of the slot's current animation.
     */
    private int[] objTargetX;
    private int[] objTargetY;
    /**
     * Position computed by the last objsUpdate. The six-argument objsAdd and the selection re-aim
     * in render start new animations from here, so objects glide on from where they were last
     * drawn.
     */
    private int[] objActualX;
    private int[] objActualY;
    /**
     * menuTime at which the slot starts moving; before that the object sits at its start point.
     */
    private int[] objRefTime;
    /**
     * Duration of the move in ms. objsUpdate divides by it, so it must never be zero.
     */
    private int[] objAnimTime;
    /**
     * The a and b knots passed to easeCurve, on the 0..256 scale.
     */
    private int[] objEaseIn;
    private int[] objEaseOut;
    public TextRenderer font;
    /**
     * Height of one text line in the font sprite. It is measured once state 1 finishes and serves
     * as the gap between paragraphs and the unit of the scroll limits.
     */
    public int lineHeight = 12;
    /**
     * Vertical pitch between menu rows, also the height of the selection bar.
     */
    private static int textH = 13;
    /**
     * Top of the scrolling text area, set on entering state 2. It is static, so it keeps its value
     * across instances.
     */
    public static int menuTop = 0;
    /**
     * Height reserved below the scrolling text area, set together with menuTop.
     */
    public static int menuBottom = 0;
    /**
     * One flag per matched step of the cheat key sequence.
     */
    private boolean[] cheatsFlags;
    private static final int COL_BLACK = 0;
    private static final int COL_LINE = 4798537;
    private static final int COL_SELECTION = 5069389;
    /**
     * Static, so once unlocked it also makes the next initialize count the extra play-menu rows.
     */
    public static boolean cheatsEnabled;
    /**
     * Slot index of the selection bar object in the current layout, used by render to re-aim it.
     */
    private int IDXsub;
    /**
     * Selected row of the current menu, 0-based; every layout rebuild resets it to 0.
     */
    private int IDXitem;
    /**
     * Milliseconds since the current screen's objects were built, summed from clamped frame times.
     */
    private int menuTime;
    /**
     * Scroll offset of the text pages in fifths of a pixel; the drawn offset is subScroll / 5.
     */
    public int subScroll;
    /**
     * Row count of each menu, indexed by state number 0..20.
     */
    public int[] menuItemsMax;
    /**
     * Y of the first row of each menu, indexed by state number.
     */
    private int[] menuItemsY;
    /**
     * Total height of the text page as drawn in the last objsUpdate; the scroll limits in render
     * depend on it.
     */
    public int helpH;
    /**
     * True when detectLevel reports a save other than -1 or 1. It adds the Continue row to the
     * play menu and shifts the cheat rows down by one.
     */
    private boolean hasProgress;
    private boolean showCopyright;
    /**
     * Whether the external link is offered from the main menu (buyText) and when exiting
     * (buyTextB), both taken from isMenuEnabled.
     */
    private boolean buyText;
    private boolean buyTextB;
    /**
     * Link label and its confirmation question, read once from the application properties by
     * getLabel.
     */
    private String payLabel;
    private String payQuestion;

    public MenuScreen(int v) {
        if (v == 0) {
            showCopyright = false;
        } else {
            showCopyright = true;
        }
    }

    /**
     * Reads the application properties once, sets up sound, works out whether a save exists, sizes
     * every menu, paints the background into bgImage and queues state 1, which then loads the
     * sprites over the following frames. render must not be called before this.
     */
    public final void initialize() {
        buyText = isMenuEnabled(true);
        buyTextB = isMenuEnabled(false);
        payLabel = getLabel(true);
        payQuestion = getLabel(false);
        timeStart = 0;
        SoundManager.setEnabled(GameFlow.soundOn);
        SoundManager.getInstance();
        cheatsFlags = new boolean[6];
        clearCheats();
        // detectLevel returning -1 or 1 both count as no progress, so a save at the first level
        // offers no Continue row.
        if (GameFlow.detectLevel() == -1 || GameFlow.detectLevel() == 1) {
            hasProgress = false;
        } else {
            hasProgress = true;
        }
        objsMax = 0;
        // Every obj array has 20 slots; objsAdd writes at objsMax without checking this size.
        objType = new int[20];
        objPosX = new int[20];
        objPosY = new int[20];
        objTargetX = new int[20];
        objTargetY = new int[20];
        objActualX = new int[20];
        objActualY = new int[20];
        objRefTime = new int[20];
        objAnimTime = new int[20];
        objEaseIn = new int[20];
        objEaseOut = new int[20];
        // 21 entries, so every state number 0..20 can index it; a state not given a count here has
        // 0 rows.
        menuItemsMax = new int[21];
        // Main menu: five rows, with a sixth row when buyText adds the link entry.
        menuItemsMax[3] = 5;
        if (buyText) {
            menuItemsMax[3] = 6;
        }
        menuItemsMax[4] = 1;
        menuItemsMax[4] = 2;
        // Help submenu with two rows.
        menuItemsMax[20] = 2;
        // Play menu: 2 rows, or 4 with cheats, and one fewer without a save because Continue is
        // dropped. Example: cheats on and no save gives 4 - 1 = 3 rows.
        menuItemsMax[5] = 2;
        if (cheatsEnabled) {
            menuItemsMax[5] = 4;
        }
        if (!hasProgress) {
            menuItemsMax[5] = menuItemsMax[5] - 1;
        }
        menuItemsMax[6] = 1;
        // Text pages and confirmation dialogs have no selectable rows, so they get no row objects
        // and no selection movement.
        menuItemsMax[11] = 0;
        menuItemsMax[12] = 0;
        menuItemsMax[13] = 0;
        menuItemsMax[16] = 0;
        menuItemsMax[17] = 0;
        menuItemsMax[18] = 0;
        menuItemsMax[19] = 0;
        menuItemsMax[14] = 0;
        menuItemsMax[15] = 0;
        // Sized from spritePaths and left null; state 1 fills the slots one per frame.
        sprites = new Sprite[spritePaths.length];
        for (int j = 0; j < sprites.length; j++) {
            sprites[j] = null;
        }
        menuItemsY = new int[21];
        // A new game starts at level 1 with level code 0 unless the play menu changes them.
        GameFlow.level = 1;
        GameFlow.levelCode = 0;
        font = new TextRenderer();
        back = new Background();
        try {
            back.load("/menu_bg.bin", 0, true);
        } catch (Exception exception) {
        }
        // The background is composed once into an off-screen image, so each frame needs only one
        // drawImage.
        bgImage = Image.createImage(GameCanvas.width, GameCanvas.height);
        Graphics g = bgImage.getGraphics();
        g.setColor(15, 63, 13);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        // The tile is drawn on a 2 by 3 grid in 130-pixel steps (x 0 and 130, y 0, 130 and 260)
        // over the dark green fill.
        back.draw(g, 0, 0, 0);
        back.draw(g, 0, 130, 0);
        back.draw(g, 0, 0, 130);
        back.draw(g, 0, 130, 130);
        back.draw(g, 0, 0, 260);
        back.draw(g, 0, 130, 260);
        // The Background object is released once its pixels are in bgImage.
        back = null;
        logo = Sprite.load("/b_handsonlogo_x820.bin", 0, null, null, true);
        // Queues the loading screen; it takes effect on the first render.
        setState(1, 0);
    }

    private static final String STR_HO_URL = "HO-URL";
    private static final String STR_HO_BuySetup = "HO-BuySetup";
    private static final String STR_HO_Label = "HO-Label";
    private static final String STR_HO_Question = "HO-Question";
    private static final String STR_disptext = "\\u";
    private static final String STR_disptextB = "More Games";
    private static final String STR_gamedetails = "Who is Largo Winch?";
    private static final String STR_sprite_universal = "/m_title";
    private static final String STR_sprite_universal2 = "/m_title2";
    private static final String STR_sprite_game1 = "/m_larg";
    private static final String STR_sprite_game2 = "/m_dupuis";
    private static final String STR_sprite_cpr = "/m_copyrght";
    private static final String STR_sprite_credits = "/m_stuf";
    private static final String STR_sprite_credits2 = "/m_stuf";
    private static final String STR_sprite_font = "/h_f";
    private static final String STR_sprite_backgroundMAIN = "/m_overlay";
    private static final String STR_game_credits = "See Venice... and Die";
    private static final String STR_credits_title = "Largo Winch";
    private static final String STR_versionnumber = "v 1.61.0";
    private static final String STR_buy_question = "Are you sure?";
    private static final String STR_buy_question2 = "Are you sure? Your progression will be lost.";
    private static final String STR_helpHTC_objs = "Objective: Largo must fight his way through waves of dangerous killers and eventually discover who is plotting against him and his corporation. This adventure will take him from Paris to Venice, and then finally to New York.";
    private static final String STR_helpHTC_a = " ";
    private static final String STR_helpHTC_b = "Largo Control:";
    private static final String STR_helpHTC_c = "Left and Right or 4 and 6 to WALK.";
    private static final String STR_helpHTC_a2 = " ";
    private static final String STR_helpHTC_a3 = " ";
    private static final String STR_helpHTC_a4 = " ";
    private static final String STR_helpHTC_a5 = " ";
    private static final String STR_helpHTC_l = "Press any softkey to skip dialogs and introduction texts.";
    private static final String STR_helpHTC_m = "Down or 8 to read the text further.";
    private static final String STR_helpHTC_n = "Use softkeys to browse through menus and pause screen.";
    private static final String STR_helpHTC_o = "When playing, press Right softkey to pause the game. Press it again to go back to the game.";
    private static final String STR_helpHTC_a6 = " ";
    private static final String STR_helpHTC_text2 = "Bonus and items:";
    private static final String STR_helpHTC_p = "Health bonus gives a full bar of health. Heart bonus gives one extra life up to three lives maximum in total. Knife bonus gives knives up to ten units.";
    private static final String STR_helpHTC_q = "The billboard shows Largo health and lives on the top left corner and remaining knives on the top right corner.";
    private static final String STR_credits_text1 = "Studio Nimbus is a leading developer and publisher of video games for mobile phones.";
    private static final String STR_credits_text1a = " ";
    private static final String STR_credits_text2 = "Studio Nimbus develops video games for mobile JAVA, Symbian, BREW and I-mode platforms and devices.";
    private static final String STR_credits_text2a = " ";
    private static final String STR_credits_text3 = "Check out www.studio-nimbus.example for more information or mail info@studio-nimbus.example.";
    private static final String STR_credits_text3a = " ";
    private static final String STR_credits_text4 = "Based on the comic book of J.Van Hamme and P.Francq (c) Dupuis 2007.";
    private static final String STR_credits_text5a = " ";
    private static final String STR_credits_text5 = "Studio Nimbus Game Team:";
    private static final String STR_credits_text5b = " ";
    private static final String STR_credits_text5c = "Project Manager:";
    private static final String STR_credits_text6 = "Sam Porter";
    private static final String STR_credits_text7a = " ";
    private static final String STR_credits_text7 = "Game Design:";
    private static final String STR_credits_text8 = "Lee Morgan, Kim Walsh";
    private static final String STR_credits_text9a = " ";
    private static final String STR_credits_text9 = "Graphics:";
    private static final String STR_credits_text10 = "Lee Morgan, Jo Baker, Pat Reed";
    private static final String STR_credits_text11a = " ";
    private static final String STR_credits_text11 = "Programming:";
    private static final String STR_credits_text12 = "Chris Dale, Robin Hart, Drew Lane";
    private static final String STR_credits_text13a = " ";
    private static final String STR_credits_text13 = "Sound FX:";
    private static final String STR_credits_text14 = "Max Ford";

    /**
     * Returns true only when both the URL and the setup properties are non-empty and the setup
     * text contains "menu" (pl true) or "exit" (pl false). Example: a setup value of "menu,exit"
     * enables both offers; an empty URL disables both.
     */
    private static boolean isMenuEnabled(boolean pl) {
        String val = GameMIDlet.sGameMIDlet.getAppProperty(STR_HO_URL);
        String set = GameMIDlet.sGameMIDlet.getAppProperty(STR_HO_BuySetup);
        if (set == null || set.length() == 0 || val == null || val.length() == 0) {
            return false;
        }
        if (pl) {
            if (set.indexOf("menu") > -1) {
                return true;
            }
        } else {
            if (set.indexOf("exit") > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the link label (lab true) or the confirmation question property, falling back to
     * built-in text when the property is missing or empty.
     */
    private static String getLabel(boolean lab) {
        String disp = null;
        if (lab) {
            disp = GameMIDlet.sGameMIDlet.getAppProperty(STR_HO_Label);
        } else {
            disp = GameMIDlet.sGameMIDlet.getAppProperty(STR_HO_Question);
        }
        if (disp == null || disp.length() == 0) {
            if (lab) {
                return STR_disptextB;
            } else {
                return "Are you sure? This will exit the application. A web browser will be launched";
            }
        }
        // Decode \\uXXXX escapes written in the application property
        if (disp.indexOf(STR_disptext) >= 0) {
            StringBuffer sb = new StringBuffer(disp);
            int ic = 0;
            char[] cdec = new char[4];
            // ic always points at the char after the one just read. When that char is a backslash
            // followed by u, the four chars after the u are parsed as hex, the backslash slot is
            // overwritten with the resulting char and the u plus the four digits are deleted, so
            // each six-char escape collapses to one char. The loop ends once ic reaches the end of
            // the buffer. A backslash-u without four hex digits after it makes getChars or
            // parseInt throw.
            while (true) {
                if (sb.charAt(ic++) == '\\' && sb.charAt(ic) == 'u') {
                    sb.getChars(ic + 1, ic + 5, cdec, 0);
                    sb.setCharAt(ic - 1, (char) Integer.parseInt(new String(cdec), 16));
                    sb.delete(ic, ic + 5);
                }
                if (ic >= sb.length()) {
                    return sb.toString();
                }
            }
        } else {
            return disp;
        }
    }

    /**
     * Only records the request; updateState applies it on the next render, so code running after a
     * setState in the same frame still sees the old state. stateExt + 1 is stored so that even
     * stateExt 0 leaves a nonzero flag. It also rewinds the text scroll to lineHeight pixels down
     * (subScroll / 5) and stamps timeStart.
     */
    private void setState(int stateNew, int stateExt) {
        updateStateNow = (stateExt + 1);
        nextState = stateNew;
        subScroll = lineHeight * 5;
        timeStart = System.currentTimeMillis();
    }

    /**
     * Applies a queued transition at the start of render and, unless bit 4 of updateStateNow is
     * set, rebuilds the object table for the new screen. Every caller here passes stateExt 0,
     * giving a flag of 1, so they all get the rebuild.
     */
    private void updateState() {
        if (updateStateNow == 0) {
            return;
        }
        state = nextState;
        nextState = 0;
        if ((updateStateNow & 4) == 0) {
            int ic;
            switch (state) {
                case 1:
                    loadIndex = 0;
                    break;
                case 2:
                    // The text area starts 2 pixels below height/12 + title height + 18, which is
                    // where the edge of the top panel ends up in the menu layout.
                    menuTop = (GameCanvas.height / 12 + sprites[1].height + 18 + 2);
                    // Example: on a 208-pixel screen 208/6*5 = 170, so menuBottom = 208 - 170 - 16
                    // + 2 = 24.
                    menuBottom = (GameCanvas.height - GameCanvas.height / 6 * 5 - 16 + 2);
                    // The title music starts on entering the title screen; the sound toggle in
                    // Options restarts it with the same call.
                    SoundManager.getInstance().play(SoundManager.getInstance().load("/TitleThemeSP"), -1);
                    menuTime = 0;
                    objsMax = 0;
                    // Title layout. Slot order matters because the menu layout later re-targets
                    // slots 0..5 without resetting their types. Slot 0 is sprite 3 sliding from
                    // the right edge to bottom centre, slot 1 the top panel, slots 2 and 3 the
                    // title images entering from above and from the left, and slots 4 and 5 the
                    // corner images rising from below.
                    objsAdd(3, GameCanvas.width, GameCanvas.height - sprites[3].height, GameCanvas.width - sprites[3].width >> 1, GameCanvas.height - sprites[3].height, 102, 102, 0, 128);
                    objsAdd(BASIC_PANEL, 0, -16, 0, -16, 0, 256, 128, 128);
                    // Example: this slot waits until menuTime 51 and moves for 204 ms; with the
                    // (0, 128) curve, halfway through (menuTime 153) it has covered 170/256 of its
                    // drop from y -360.
                    objsAdd(1, GameCanvas.width - sprites[1].width >> 1, -360, GameCanvas.width - sprites[1].width >> 1, GameCanvas.height / 2 - (sprites[1].height >> 1) - 10, 51, 204, 0, 128);
                    objsAdd(2, -350, GameCanvas.height / 2 + (sprites[1].height >> 1) + 2 - 10, GameCanvas.width - sprites[2].width >> 1, GameCanvas.height / 2 + (sprites[1].height >> 1) + 2 - 10, 102, 204, 0, 128);
                    objsAdd(4, 0, GameCanvas.height, 0, GameCanvas.height - sprites[4].height, 102, 153, 128, 128);
                    objsAdd(5, GameCanvas.width - sprites[5].width, GameCanvas.height, GameCanvas.width - sprites[5].width, GameCanvas.height - sprites[5].height, 102, 153, 128, 128);
                    if (showCopyright) {
                        objsAdd(MENU_ITEM_CPR, GameCanvas.width >> 1, GameCanvas.height >> 1, -GameCanvas.width, GameCanvas.height >> 1, 102, 102, 0, 128);
                        break;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                case 11:
                case 12:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                    menuTime = 0;
                    objsMax = 0;
                    IDXitem = 0;
                    // These six calls re-target slots 0..5 of the previous layout, keeping their
                    // types and starting from their last drawn positions, so they must come first
                    // to land on those slots. Sprite 3 leaves to the right, the top panel moves up
                    // so its edge sits 2 pixels above menuTop, the title images settle at the top,
                    // and the corner images drop off the bottom.
                    objsAdd(GameCanvas.width, GameCanvas.height - sprites[3].height, 51, 153, 128, 128);
                    objsAdd(0, GameCanvas.height / 12 + sprites[1].height + 18, 51, 153, 128, 128);
                    objsAdd(GameCanvas.width - sprites[1].width >> 1, GameCanvas.height / 12 - 12, 51, 153, 128, 128);
                    objsAdd(GameCanvas.width - sprites[2].width >> 1, GameCanvas.height / 12 + sprites[1].height + 2 - 12, 51, 153, 128, 128);
                    // The (128, 256) curve accelerates and then holds a constant speed to the end
                    // without slowing.
                    objsAdd(0, GameCanvas.height, 51, 153, 128, 256);
                    objsAdd(GameCanvas.width - sprites[5].width, GameCanvas.height, 51, 153, 128, 256);
                    // The category heading slides in from the left to the screen centre, just
                    // under the title images.
                    objsAdd(MENU_ITEM_CATEGORY, -350, GameCanvas.height / 12 + sprites[1].height + 5, GameCanvas.width / 2, GameCanvas.height / 12 + sprites[1].height + 5, 128, 230, 0, 128);
                    if (state != 15) {
                        // On every screen except the exit-time offer, the dark lower panel rises
                        // to five sixths of the screen height.
                        objsAdd(BASIC_PANEL_UP, 0, GameCanvas.height, 0, GameCanvas.height / 6 * 5, 51, 153, 128, 128);
                    }
                    if (state != 6) {
                        // Text pages get no Select panel and the main menu gets no Back panel. The
                        // Select-side object rises at x 60 and the Back-side one at 60 pixels from
                        // the right edge, both ending 20 pixels above the bottom.
                        if (state != 11 && state != 12 && state != 7) {
                            objsAdd(BASIC_PANEL_RIGHT, 60, GameCanvas.height, 60, GameCanvas.height - 20, 51, 153, 128, 128);
                        }
                        if (state != 3) {
                            objsAdd(BASIC_PANEL_LEFT, GameCanvas.width - 60, GameCanvas.height, GameCanvas.width - 60, GameCanvas.height - 20, 51, 153, 128, 128);
                        }
                    }
                    if (state == 11) {
                        // Scrolling pages add their text object fixed at menuTop; start and target
                        // are equal, so it does not move.
                        objsAdd(MENU_ITEM_OBJS, GameCanvas.width / 2, menuTop, GameCanvas.width / 2, menuTop, 102, 102, 0, 128);
                    }
                    if (state == 12) {
                        objsAdd(MENU_ITEM_ABOUT2, GameCanvas.width / 2, menuTop, GameCanvas.width / 2, menuTop, 102, 102, 0, 128);
                    }
                    if (state == 7) {
                        objsAdd(MENU_ITEM_STORY, GameCanvas.width / 2, menuTop, GameCanvas.width / 2, menuTop, 102, 102, 0, 128);
                    }
                    if (state != 11 && state != 12 && state != 7 && state != 14 && state != 15 && state != 17 && state != 18 && state != 19) {
                        // Screens with selectable rows get the selection bar, and IDXsub records
                        // its slot so render can re-aim it. It slides in from the bottom-right
                        // corner to one pixel above the first row.
                        IDXsub = objsMax;
                        objsAdd(MENU_ITEM_TEXT, GameCanvas.width, GameCanvas.height, GameCanvas.width / 2 - 8, menuItemsY[state] - 1, 128, 220, 0, 128);
                    }
                    if (state == 17 || state == 18) {
                        // Confirmation dialogs draw their question at the screen centre.
                        objsAdd(MENU_ITEM_BUYRESET, GameCanvas.width >> 1, GameCanvas.height >> 1, GameCanvas.width >> 1, GameCanvas.height >> 1, 51, 204, 0, 128);
                    }
                    if (state == 19) {
                        objsAdd(MENU_ITEM_BUYCHEAT, GameCanvas.width >> 1, GameCanvas.height >> 1, GameCanvas.width >> 1, GameCanvas.height >> 1, 51, 204, 0, 128);
                    }
                    if (state == 14) {
                        objsAdd(MENU_ITEM_BUYEXIT, GameCanvas.width >> 1, GameCanvas.height >> 1, GameCanvas.width >> 1, GameCanvas.height >> 1, 51, 204, 0, 128);
                    }
                    ic = 0;
                    // Row n becomes object type 132 + n, sliding from one and a half screen widths
                    // to the centre at its row y. Types must stay below 139, so a menu fits at
                    // most seven rows. Example: state 3 with menuItemsY 100 places its rows at
                    // 100, 113, 126, 139 and 152.
                    while (ic < menuItemsMax[state]) {
                        objsAdd(132 + ic, GameCanvas.width + GameCanvas.width / 2, menuItemsY[state] + ic * textH, GameCanvas.width / 2, menuItemsY[state] + ic * textH, 128, 230, 0, 128);
                        ic++;
                    }
                    break;
                case 13:
                    menuTime = 0;
                    objsMax = 0;
                    objsAdd(MENU_ITEM_CPR, GameCanvas.width >> 1, GameCanvas.height >> 1, GameCanvas.width >> 1, GameCanvas.height >> 1, 51, 204, 0, 128);
                    break;
            }
        }
        // Cleared after the rebuild, so later frames skip updateState until the next setState.
        updateStateNow = 0;
    }

    /**
     * Appends a new object of the given type at slot objsMax, with both its start and drawn
     * position set to (x, y). ax is the menuTime at which it starts moving, ay the duration, and
     * rt and ft the easeCurve knots.
     */
    private void objsAdd(int type, int x, int y, int tx, int ty, int ax, int ay, int rt, int ft) {
        objType[objsMax] = type;
        objPosX[objsMax] = x;
        objPosY[objsMax] = y;
        objActualX[objsMax] = x;
        objActualY[objsMax] = y;
        objTargetX[objsMax] = tx;
        objTargetY[objsMax] = ty;
        objRefTime[objsMax] = ax;
        objAnimTime[objsMax] = ay;
        objEaseIn[objsMax] = rt;
        objEaseOut[objsMax] = ft;
        objsMax++;
    }

    // Re-uses the slot's last drawn position as the start of a new animation
    private void objsAdd(int tx, int ty, int ax, int ay, int rt, int ft) {
        // objType is left as it is, so the slot must already hold the right type from an earlier
        // layout. The start is the slot's objActualX/Y, which objsUpdate last wrote.
        objPosX[objsMax] = objActualX[objsMax];
        objPosY[objsMax] = objActualY[objsMax];
        objTargetX[objsMax] = tx;
        objTargetY[objsMax] = ty;
        objRefTime[objsMax] = ax;
        objAnimTime[objsMax] = ay;
        objEaseIn[objsMax] = rt;
        objEaseOut[objsMax] = ft;
        objsMax++;
    }

    /**
     * Draws one frame of the current screen and handles its keys; timeDELTAms is the time since
     * the previous frame. Returns 0 on every frame except the one where the loading of play
     * finishes.
     */
    public final int render(Graphics g, int timeDELTAms) {
        int ic;
        // Clamping to 128 ms keeps one long frame from skipping most of an animation or a timed
        // screen.
        if (timeDELTAms > 128) {
            timeDELTAms = 128;
        }
        // menuTime advances before updateState, so a rebuild resets it to 0 for the first frame of
        // the new screen.
        menuTime += timeDELTAms;
        updateState();
        switch (state) {
            case 1:
                // One sprite per frame; slots already loaded or with a null path are skipped. The
                // font sprite at index 8 is loaded with the last argument true, all the others
                // with false.
                if (sprites[loadIndex] == null && spritePaths[loadIndex] != null) {
                    if (loadIndex == 8) {
                        sprites[loadIndex] = Sprite.load(spritePaths[loadIndex], spriteFlags[loadIndex], null, null, true);
                    } else {
                        sprites[loadIndex] = Sprite.load(spritePaths[loadIndex], spriteFlags[loadIndex], null, null, false);
                    }
                }
                loadIndex++;
                if (loadIndex >= spritePaths.length) {
                    // Once every slot is done, the font height and each menu's row positions are
                    // fixed, with the rows centred on height/2 + 28. Example: a 208-pixel screen
                    // and 5 rows give 104 + 28 - 65/2 = 100. The positions are not recomputed when
                    // a row count changes later.
                    lineHeight = font.measureHeight(sprites[8], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
                    for (ic = 0; ic < 21; ic++) {
                        menuItemsY[ic] = (GameCanvas.height / 2 + 28 - (menuItemsMax[ic] * textH) / 2);
                    }
                    GameFlow.flow.reset();
                    if (showCopyright) {
                        setState(13, 0);
                        break;
                    } else {
                        setState(2, 0);
                        break;
                    }
                }
                break;
            case 2:
                g.setColor(15, 63, 13);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.drawImage(bgImage, 0, 0, 0);
                objsUpdate(g);
                // The title screen holds for 1024 ms of menuTime unless key 1 or 32 skips it.
                if (menuTime > 1024 || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(32)) {
                    setState(3, 0);
                    break;
                }
                break;
            case 3:
                // Only the main menu listens for the cheat sequence, and it then falls through
                // into the shared menu handling.
                checkCheats();
            case 4:
            case 5:
            case 6:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
                g.setColor(15, 63, 13);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.drawImage(bgImage, 0, 0, 0);
                // State 6 draws only the background and the loading display; the object table is
                // not updated there.
                if (state != 6) {
                    objsUpdate(g);
                }
                ic = 0;
                // Each frame of state 6 calls showLoading. While it returns true, render keeps
                // returning 0; on the first false it stops the music, frees every menu resource
                // and returns 268435456 to the caller.
                if (state == 6) {
                    if (GameFlow.flow.showLoading(g)) {
                        return 0;
                    }
                    SoundManager.getInstance().stop();
                    unloadResources();
                    return 268435456;
                }
                // Key 64 backs out: submenus and the link and exit dialogs return to the main
                // menu, the reset dialog to Options, the lose-progress dialog to Play, and the
                // exit-time offer (15) goes on to the closing screen 16.
                if (GameCanvas.isKeyPressed(64)) {
                    if (state == 4 || state == 5 || state == 12 || state == 14 || state == 17 || state == 20) {
                        setState(3, 0);
                        break;
                    } else if (state == 18) {
                        setState(4, 0);
                        break;
                    } else if (state == 19) {
                        setState(5, 0);
                        break;
                    } else if (state == 15) {
                        setState(16, 0);
                    }
                }
                // Keys 8 and 16 move the selection up or down with wrap-around, only on screens
                // that have rows; ic marks that the selection bar must be re-aimed. Example: with
                // 5 rows, key 8 on row 0 moves to row 4.
                if (GameCanvas.isKeyPressed(8) && (state == 3 || state == 4 || state == 5 || state == 20)) {
                    if (IDXitem > 0) {
                        IDXitem--;
                    } else {
                        IDXitem = menuItemsMax[state] - 1;
                    }
                    ic = 1;
                }
                if (GameCanvas.isKeyPressed(16) && (state == 3 || state == 4 || state == 5 || state == 20)) {
                    if (IDXitem < menuItemsMax[state] - 1) {
                        IDXitem++;
                    } else {
                        IDXitem = 0;
                    }
                    ic = 1;
                }
                // Keys 2 and 4 step the level row back or forward and toggle god mode on its row.
                // Those are rows 1 and 2 without a save and rows 2 and 3 with one, and they can be
                // selected only when cheats have raised menuItemsMax[5].
                if (GameCanvas.isKeyPressed(2) && state == 5) {
                    if ((!hasProgress && IDXitem == 1) || (hasProgress && IDXitem == 2)) {
                        // Backward cycle 1, 6, 5, 4, 3, 2, 1. Each level keeps a fixed levelCode
                        // (1:0, 2:6, 3:2, 4:7, 5:8, 6:4), the same pairs used by the forward cycle
                        // and by Continue.
                        switch (GameFlow.level) {
                            case 1:
                                GameFlow.level = 6;
                                GameFlow.levelCode = 4;
                                break;
                            case 2:
                                GameFlow.level = 1;
                                GameFlow.levelCode = 0;
                                break;
                            case 3:
                                GameFlow.level = 2;
                                GameFlow.levelCode = 6;
                                break;
                            case 4:
                                GameFlow.level = 3;
                                GameFlow.levelCode = 2;
                                break;
                            case 5:
                                GameFlow.level = 4;
                                GameFlow.levelCode = 7;
                                break;
                            case 6:
                                GameFlow.level = 5;
                                GameFlow.levelCode = 8;
                                break;
                        }
                    }
                    if ((!hasProgress && IDXitem == 2) || (hasProgress && IDXitem == 3)) {
                        GameFlow.godMode = !GameFlow.godMode;
                    }
                }
                if (GameCanvas.isKeyPressed(4) && state == 5) {
                    if ((!hasProgress && IDXitem == 1) || (hasProgress && IDXitem == 2)) {
                        // Forward cycle 1 to 6, wrapping from 6 back to 1, with the same
                        // level-code pairs.
                        switch (GameFlow.level) {
                            case 1:
                                GameFlow.level = 2;
                                GameFlow.levelCode = 6;
                                break;
                            case 2:
                                GameFlow.level = 3;
                                GameFlow.levelCode = 2;
                                break;
                            case 3:
                                GameFlow.level = 4;
                                GameFlow.levelCode = 7;
                                break;
                            case 4:
                                GameFlow.level = 5;
                                GameFlow.levelCode = 8;
                                break;
                            case 5:
                                GameFlow.level = 6;
                                GameFlow.levelCode = 4;
                                break;
                            case 6:
                                GameFlow.level = 1;
                                GameFlow.levelCode = 0;
                                break;
                        }
                    }
                    if ((!hasProgress && IDXitem == 2) || (hasProgress && IDXitem == 3)) {
                        GameFlow.godMode = !GameFlow.godMode;
                    }
                }
                if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(32)) {
                    switch (state) {
                        case 3:
                            // Main menu rows lead to Play (5), Options (4), Help (20) and About
                            // (12). Row 4 opens the link offer (14) when buyText is set, otherwise
                            // the exit dialog (17); row 5 exists only with buyText and is the exit
                            // dialog.
                            switch (IDXitem) {
                                case 0:
                                    setState(5, 0);
                                    break;
                                case 1:
                                    setState(4, 0);
                                    break;
                                case 2:
                                    setState(20, 0);
                                    break;
                                case 3:
                                    setState(12, 0);
                                    break;
                                case 4:
                                    if (buyText) {
                                        setState(14, 0);
                                        break;
                                    } else {
                                        setState(17, 0);
                                        break;
                                    }
                                case 5:
                                    setState(17, 0);
                                    break;
                            }
                            break;
                        case 4:
                            switch (IDXitem) {
                                case 0:
                                    // soundOn is flipped only after the sound has been stopped or
                                    // restarted, so this branch reads the old value.
                                    if (GameFlow.soundOn) {
                                        SoundManager.getInstance().stop();
                                        SoundManager.getInstance().stop();
                                        SoundManager.getInstance();
                                        SoundManager.setEnabled(false);
                                    } else {
                                        SoundManager.setEnabled(true);
                                        SoundManager.getInstance().play(SoundManager.getInstance().load("/TitleThemeSP"), -1);
                                    }
                                    GameFlow.soundOn = !GameFlow.soundOn;
                                    break;
                                case 1:
                                    setState(18, 0);
                                    break;
                            }
                            break;
                        case 5:
                            switch (IDXitem) {
                                case 0:
                                    // With a save and no cheats, Continue resumes at detectLevel's
                                    // level with its matching code. In every other case row 0
                                    // starts at whatever GameFlow.level already holds: 1 from
                                    // initialize, or the level picked on the cheat row.
                                    if (hasProgress && !cheatsEnabled) {
                                        GameFlow.level = GameFlow.detectLevel();
                                        switch (GameFlow.level) {
                                            case 1:
                                                GameFlow.level = 1;
                                                GameFlow.levelCode = 0;
                                                break;
                                            case 2:
                                                GameFlow.level = 2;
                                                GameFlow.levelCode = 6;
                                                break;
                                            case 3:
                                                GameFlow.level = 3;
                                                GameFlow.levelCode = 2;
                                                break;
                                            case 4:
                                                GameFlow.level = 4;
                                                GameFlow.levelCode = 7;
                                                break;
                                            case 5:
                                                GameFlow.level = 5;
                                                GameFlow.levelCode = 8;
                                                break;
                                            case 6:
                                                GameFlow.level = 6;
                                                GameFlow.levelCode = 4;
                                                break;
                                        }
                                        setState(6, 0);
                                        break;
                                    } else {
                                        setState(6, 0);
                                        break;
                                    }
                                case 1:
                                    // With a save, row 1 is New Game and first asks to confirm
                                    // losing progress (19); without a save, row 1 is the level row
                                    // and starts play at the selected level.
                                    if (hasProgress) {
                                        setState(19, 0);
                                        break;
                                    } else {
                                        setState(6, 0);
                                        break;
                                    }
                            }
                            break;
                        case 14:
                        case 15:
                            // Both the link offer (14) and the exit-time offer (15) open the
                            // configured URL through platformRequest and then exit; a missing URL
                            // or a request that throws returns to the main menu instead.
                            String URL = GameMIDlet.sGameMIDlet.getAppProperty(STR_HO_URL);
                            if (URL == null || URL.length() == 0) {
                                setState(3, 0);
                                break;
                            } else {
                                try {
                                    GameMIDlet.sGameMIDlet.platformRequest(URL);
                                    GameMIDlet.Exit();
                                    break;
                                } catch (Exception ex) {
                                    setState(3, 0);
                                    break;
                                }
                            }
                        case 17:
                            // Confirming exit shows the link offer first when buyTextB is set,
                            // otherwise it goes straight to the closing screen.
                            if (buyTextB) {
                                setState(15, 0);
                                break;
                            } else {
                                setState(16, 0);
                                break;
                            }
                        case 18:
                            // Resetting drops the Continue row from the play menu, so the row
                            // count shrinks only if a save existed; hasProgress is cleared so that
                            // change is not applied twice.
                            if (hasProgress) {
                                menuItemsMax[5] = menuItemsMax[5] - 1;
                            }
                            GameFlow.saveProgress(1);
                            hasProgress = false;
                            setState(3, 0);
                            break;
                        case 19:
                            setState(6, 0);
                            break;
                        case 20:
                            switch (IDXitem) {
                                case 0:
                                    setState(11, 0);
                                    break;
                                case 1:
                                    setState(7, 0);
                                    break;
                            }
                            break;
                    }
                }
                if (ic != 0) {
                    // Slide the selection bar to the newly selected item
                    objPosY[IDXsub] = objActualY[IDXsub];
                    // The target is the row's y minus one, matching where the bar was first
                    // placed; the bar glides from its current position over 76 ms, starting now.
                    // Example: row 2 with menuItemsY 100 aims at 125.
                    objTargetY[IDXsub] = menuItemsY[state] + IDXitem * textH - 1;
                    objRefTime[IDXsub] = menuTime;
                    objAnimTime[IDXsub] = 76;
                    break;
                }
                break;
            case 7:
            case 11:
            case 12:
                g.setColor(15, 63, 13);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.drawImage(bgImage, 0, 0, 0);
                // objsUpdate runs first so that helpH, used by the scroll limits below, reflects
                // the page drawn in this frame.
                objsUpdate(g);
                // linesVisible rounds the text area down to whole lines, and scrollMax is that
                // height in pixels.
                int linesVisible = (GameCanvas.height - menuTop - menuBottom) / lineHeight;
                int scrollMax = linesVisible * lineHeight;
                if (subScroll < lineHeight * 5) {
                    // Frame 0 of sprite 6 appears under the text area once the page has moved up
                    // from its starting offset, and frame 1 near the screen bottom while more text
                    // remains below. Both tests compare in pixels (subScroll / 5).
                    sprites[6].draw(g, 0, GameCanvas.width / 2 - sprites[6].width / 2, GameCanvas.height - menuBottom + 2);
                }
                if (subScroll / 5 > -(helpH - scrollMax + 2) - lineHeight) {
                    sprites[6].draw(g, 1, GameCanvas.width / 2 - sprites[6].width / 2, GameCanvas.height - 2 - 12);
                }
                if (GameCanvas.isKeyDown(16)) {
                    // Holding key 16 scrolls up at 2 units per ms (0.4 pixel per ms) until the
                    // offset reaches -(helpH - scrollMax + 2) - lineHeight pixels. Example: helpH
                    // 500, scrollMax 120 and lineHeight 12 give a floor of -394 pixels, which is
                    // subScroll -1970.
                    subScroll -= timeDELTAms * 2;
                    if (subScroll / 5 < -(helpH - scrollMax + 2) - lineHeight) {
                        subScroll = (-(helpH - scrollMax + 2) - lineHeight) * 5;
                    }
                }
                if (GameCanvas.isKeyDown(8)) {
                    // Holding key 8 scrolls back, capped at the starting offset of lineHeight
                    // pixels.
                    subScroll += timeDELTAms * 2;
                    if (subScroll > lineHeight * 5) {
                        subScroll = lineHeight * 5;
                    }
                }
                if (GameCanvas.isKeyPressed(64)) {
                    // The two help pages go back to the Help submenu; About goes back to the main
                    // menu.
                    if (state == 11 || state == 7) {
                        setState(20, 0);
                        break;
                    } else {
                        setState(3, 0);
                        break;
                    }
                }
                break;
            case 13:
                g.setColor(15, 63, 13);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.drawImage(bgImage, 0, 0, 0);
                objsUpdate(g);
                if (menuTime > 512 || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(32)) {
                    setState(2, 0);
                    break;
                }
                break;
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                // The closing screen centres the logo on a fixed 176 by 208 layout and adds one
                // text line at the top and one at the bottom.
                logo.draw(g, 0, (176 - logo.width) / 2, (208 - logo.height) / 2);
                font.drawText(g, sprites[8], "(c) 2007 Acme Wireless", -1, 0, 99, 0, GameCanvas.width, GameCanvas.width / 2, 2, 1, 0);
                font.drawText(g, sprites[8], "www.acme-wireless.example", -1, 0, 99, 0, GameCanvas.width, GameCanvas.width / 2, GameCanvas.height - 2, 1, 2);
                // Exits 2000 ms of wall-clock time after entering the screen, whatever menuTime
                // says.
                if (System.currentTimeMillis() - timeStart > 2000) {
                    GameMIDlet.Exit();
                    break;
                }
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                break;
        }
        // The exit-time offer gives up after 4000 ms of wall-clock time and moves on to the
        // closing screen.
        if (state == 15 && System.currentTimeMillis() - timeStart > 4000) {
            setState(16, 0);
        }
        return 0;
    }

    // Key sequence on the title menu that unlocks the cheat entries of the play menu
    private void checkCheats() {
        // The steps are checked from the last one back. Flags 0 to 3 are set in turn by keys 1024,
        // 4096, 1024 and 2048; each step tolerates a repeat of the previous step's key, and any
        // other pressed key clears the whole chain. The last step sets cheatsEnabled and grows the
        // play menu to 4 rows, or 3 without a save.
        if (cheatsFlags[2]) {
            if (checkCheatKey(2048, 1024)) {
                cheatsFlags[3] = true;
                cheatsEnabled = true;
                menuItemsMax[5] = 4;
                if (!hasProgress) {
                    menuItemsMax[5] = menuItemsMax[5] - 1;
                }
            }
        } else {
            if (cheatsFlags[1]) {
                if (checkCheatKey(1024, 4096)) {
                    cheatsFlags[2] = true;
                }
            }
        }
        if (cheatsFlags[0]) {
            if (checkCheatKey(4096, 1024)) {
                cheatsFlags[1] = true;
                return;
            }
            return;
        }
        if (checkCheatKey(1024, 1024)) {
            cheatsFlags[0] = true;
        }
    }

    /**
     * Resets every step, so the sequence must start again from its first key.
     */
    private void clearCheats() {
        int ic = 0;
        while (ic < cheatsFlags.length) {
            cheatsFlags[ic] = false;
            ic++;
        }
    }

    /**
     * Scans the 19 key bits from 1 to 262144. For each pressed key it clears GameCanvas.lastKey
     * and clears the cheat chain unless the key is keyOK or keyAG, and it returns true as soon as
     * keyOK is found. keyAG is therefore a key that neither advances nor breaks the sequence.
     */
    private boolean checkCheatKey(int keyOK, int keyAG) {
        int iKey = 1;
        while (iKey <= 262144) {
            if (GameCanvas.isKeyPressed(iKey)) {
                GameCanvas.lastKey = 0;
                if (iKey != keyOK && iKey != keyAG) {
                    clearCheats();
                }
                if (iKey == keyOK) {
                    return true;
                }
            }
            iKey <<= 1;
        }
        return false;
    }

    /**
     * Drops every menu image before play begins: the logo, all sprites and bgImage, then calls
     * Sprite.releaseAll and requests a garbage collection. initialize rebuilds all of them.
     */
    private void unloadResources() {
        logo = null;
        int ic = 0;
        while (ic < sprites.length) {
            sprites[ic] = null;
            ic++;
        }
        bgImage = null;
        Sprite.releaseAll();
        System.gc();
    }

    /**
     * Object types of menu rows and widgets. Rows use 132 plus their index, so 133, 134, 136 and
     * 137 also name rows 1, 2, 4 and 5; types 128 to 131 and 139 to 150 are widgets that
     * objsUpdate draws.
     */
    private static final int MENU_ITEM_OPTIONS = 133;
    private static final int MENU_ITEM_HELP = 134;
    private static final int MENU_ITEM_MOREGAMES = 136;
    private static final int MENU_ITEM_EXIT = 137;
    private static final int MENU_ITEM_OBJS = 144;
    private static final int MENU_ITEM_ABOUT2 = 145;
    private static final int MENU_ITEM_STORY = 140;
    private static final int MENU_ITEM_CPR = 146;
    private static final int MENU_ITEM_BUYEXIT = 147;
    private static final int MENU_ITEM_BUYRESET = 148;
    private static final int MENU_ITEM_BUYCHEAT = 149;
    private static final int MENU_ITEM_CATEGORY = 150;
    private static final int MENU_ITEM_TEXT = 139;
    private static final int BASIC_PANEL = 128;
    private static final int BASIC_PANEL_UP = 129;
    private static final int BASIC_PANEL_LEFT = 130;
    private static final int BASIC_PANEL_RIGHT = 131;

    /**
     * Advances and draws every object in slot order, so later slots paint over earlier ones. For
     * each slot, the time elapsed since objRefTime is scaled to 0..256 of the duration, shaped by
     * easeCurve and used to lerp from start to target, and the result is stored in objActualX/Y.
     * Sprites are then drawn by index and widgets by type, and a second switch on state adds the
     * menu row labels.
     */
    private void objsUpdate(Graphics g) {
        int tt;
        int it3;
        int blend;
        int ix;
        int iy2;
        int ic;
        for (int iObj = 0; iObj < objsMax; iObj++) {
            // Example: objRefTime 51, objAnimTime 204 and menuTime 153 give tt 102 and it3 128
            // (halfway). Before the start tt is negative, so it3 is negative and easeCurve turns
            // it into 0.
            tt = menuTime - objRefTime[iObj];
            it3 = ((tt << 8)) / objAnimTime[iObj];
            blend = easeCurve(objEaseIn[iObj], objEaseOut[iObj], it3);
            // At or past the end the exact target is used, so rounding in lerp cannot leave an
            // object a pixel short.
            if (blend >= 256) {
                ix = objTargetX[iObj];
                iy2 = objTargetY[iObj];
            } else {
                ix = lerp(objPosX[iObj], objTargetX[iObj], blend);
                iy2 = lerp(objPosY[iObj], objTargetY[iObj], blend);
            }
            objActualX[iObj] = ix;
            objActualY[iObj] = iy2;
            if (objType[iObj] < 128) {
                sprites[objType[iObj]].draw(g, 0, ix, iy2);
            } else {
                String str = null;
                // The tile width of sprite 9 is the fill step both across and down.
                int itemSmall1 = sprites[9].width;
                int scrollVisible = GameCanvas.height - menuTop - menuBottom;
                switch (objType[iObj]) {
                    case BASIC_PANEL /*128*/:
                        ic = 0;
                        // Top panel: a row of 16-pixel edge tiles (frame 7 of sprite 6) at its y,
                        // with sprite 9 tiles filling everything above up to the screen top.
                        while (ic <= GameCanvas.width - 16) {
                            sprites[6].draw(g, 7, ic, iy2);
                            ic += 16;
                        }
                        for (int iy3 = iy2 - itemSmall1; iy3 >= -itemSmall1; iy3 -= itemSmall1) {
                            for (int ix3 = 0; ix3 <= GameCanvas.width; ix3 += itemSmall1) {
                                sprites[9].draw(g, 0, ix3, iy3);
                            }
                        }
                        break;
                    case BASIC_PANEL_UP /*129*/:
                        ic = 0;
                        // Bottom panel: a row of edge tiles (frame 6) at its y, with sprite 9
                        // tiles filling from 16 pixels below it down to the screen bottom.
                        while (ic <= GameCanvas.width - 16) {
                            sprites[6].draw(g, 6, ic, iy2);
                            ic += 16;
                        }
                        for (int iy4 = iy2 + 16; iy4 <= GameCanvas.height; iy4 += itemSmall1) {
                            for (int ix4 = 0; ix4 <= GameCanvas.width; ix4 += itemSmall1) {
                                sprites[9].draw(g, 0, ix4, iy4);
                            }
                        }
                        break;
                    case BASIC_PANEL_LEFT /*130*/:
                        // Back-side softkey panel, placed 60 pixels from the right edge: frame 8
                        // of sprite 6 as its corner, black fills to the right, and a label centred
                        // 38 pixels right of x that reads Exit on state 15, No on the confirmation
                        // dialogs and Back elsewhere.
                        sprites[6].draw(g, 8, ix, iy2);
                        g.setColor(COL_BLACK);
                        g.fillRect(ix + 16, iy2, GameCanvas.width, 32);
                        g.fillRect(ix, iy2 + 16, GameCanvas.width, 32);
                        if (state == 15) {
                            font.drawText(g, sprites[8], "Exit", ix + 38 - font.textWidth(sprites[8], "Exit") / 2, iy2);
                            break;
                        } else if (state == 17 || state == 18 || state == 19 || state == 14) {
                            font.drawText(g, sprites[8], "No", ix + 38 - font.textWidth(sprites[8], "No") / 2, iy2);
                            break;
                        } else {
                            font.drawText(g, sprites[8], "Back", ix + 38 - font.textWidth(sprites[8], "Back") / 2, iy2);
                            break;
                        }
                    case BASIC_PANEL_RIGHT /*131*/:
                        g.setColor(COL_BLACK);
                        // Select-side panel at x 60. On state 15 the whole strip below its y goes
                        // black and payLabel is drawn 55 pixels left of x; otherwise frame 4 forms
                        // its corner with black to its left, and Yes or Select is centred 38
                        // pixels left of x.
                        if (state == 15) {
                            g.fillRect(0, iy2, GameCanvas.width, GameCanvas.height);
                        } else {
                            sprites[6].draw(g, 4, ix - 16, iy2);
                            g.setColor(COL_BLACK);
                            g.fillRect(0, iy2, ix - 16, 32);
                            g.fillRect(0, iy2 + 16, ix + 1, 32);
                        }
                        if (state == 15) {
                            font.drawText(g, sprites[8], payLabel, ix - 55, iy2);
                            break;
                        } else if (state == 17 || state == 18 || state == 19 || state == 14) {
                            font.drawText(g, sprites[8], "Yes", ix - 38 - font.textWidth(sprites[8], "Yes") / 2, iy2);
                            break;
                        } else {
                            font.drawText(g, sprites[8], "Select", ix - 38 - font.textWidth(sprites[8], "Select") / 2, iy2);
                            break;
                        }
                    case MENU_ITEM_TEXT /*139*/:
                        // The bar is one row plus one pixel tall, with a two-pixel line along its
                        // top and bottom edges.
                        g.setColor(COL_SELECTION);
                        g.fillRect(0, iy2, GameCanvas.width, textH + 1);
                        g.setColor(COL_LINE);
                        g.fillRect(0, iy2, GameCanvas.width, 2);
                        g.fillRect(0, iy2 + textH + 1, GameCanvas.width, 2);
                        break;
                    case MENU_ITEM_STORY /*140*/:
                        // Clips to the text area and draws three paragraphs at the scroll offset.
                        // Each drawText's returned height, plus a lineHeight gap between
                        // paragraphs, is summed into helpH, and the clip is reset to the full
                        // screen afterwards.
                        g.setClip(0, menuTop, GameCanvas.width, scrollVisible - 1);
                        helpH = 0;
                        ic = 0;
                        while (ic < 3) {
                            switch (ic) {
                                case 0:
                                    str = "Largo Winch grew up on the streets of Sarajevo the hard way, but all that changed when he was adopted by one of the richest men in the world.";
                                    break;
                                case 1:
                                    str = "When Largo's father is murdered, he suddenly finds himself a billionaire thrust into a world of corporate intrigue and greed.";
                                    break;
                                case 2:
                                    str = "Largo may be a billionaire, but it isn't in his nature to sit around. He relies on his streetwise and intelligence to survive the cut throat business world. His casual nature and charm makes him a success with the ladies. Armed with these qualities Largo manages to get in and out of trouble with both.";
                                    break;
                                default:
                                    str = " ";
                                    break;
                            }
                            helpH += font.drawText(g, sprites[8], str, -1, 0, 99, 2, GameCanvas.width - 2, ix - 2, (iy2 + helpH) + subScroll / 5 - 1, 1, 0);
                            if (ic < 2) {
                                helpH += lineHeight;
                            }
                            ic++;
                        }
                        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        break;
                    case MENU_ITEM_OBJS /*144*/:
                        // Same scheme as the story page over 29 entries, where single-space
                        // entries act as blank lines.
                        g.setClip(0, menuTop, GameCanvas.width, scrollVisible - 1);
                        helpH = 0;
                        ic = 0;
                        while (ic < 29) {
                            switch (ic) {
                                case 0:
                                    str = STR_helpHTC_objs;
                                    break;
                                case 1:
                                    str = STR_helpHTC_a;
                                    break;
                                case 2:
                                    str = STR_helpHTC_b;
                                    break;
                                case 3:
                                    str = STR_helpHTC_c;
                                    break;
                                case 4:
                                    str = "Up and Down or 2 and 8 to JUMP up on to or off a platform.";
                                    break;
                                case 5:
                                    str = "Down or 8 to CROUCH.";
                                    break;
                                case 6:
                                    str = "While crouching, Left and Right or 4 and 6 to LEAN forward.";
                                    break;
                                case 7:
                                    str = STR_helpHTC_a2;
                                    break;
                                case 8:
                                    str = "Largo Action:";
                                    break;
                                case 9:
                                    str = "5 or Action key to PUNCH, KICK and disarm BOMBS.";
                                    break;
                                case 10:
                                    str = "1 to throw KNIFE in the left direction.";
                                    break;
                                case 11:
                                    str = "3 to throw KNIFE in the right direction.";
                                    break;
                                case 12:
                                    str = "While standing up 7 and 9 to crouch and throw KNIFE.";
                                    break;
                                case 13:
                                    str = STR_helpHTC_a3;
                                    break;
                                case 14:
                                    str = "Boat and Helicopter Control:";
                                    break;
                                case 15:
                                    str = "Left and Right or 4 and 6 to STEER.";
                                    break;
                                case 16:
                                    str = "Up and Down or 2 and 8 for ACCELERATION.";
                                    break;
                                case 17:
                                    str = STR_helpHTC_a4;
                                    break;
                                case 18:
                                    str = "Hint: The password to disarming the bomb is given in Chapter 1.";
                                    break;
                                case 19:
                                    str = STR_helpHTC_a5;
                                    break;
                                case 20:
                                    str = "Menus and pause screen:";
                                    break;
                                case 21:
                                    str = STR_helpHTC_l;
                                    break;
                                case 22:
                                    str = STR_helpHTC_m;
                                    break;
                                case 23:
                                    str = STR_helpHTC_n;
                                    break;
                                case 24:
                                    str = STR_helpHTC_o;
                                    break;
                                case 25:
                                    str = STR_helpHTC_a6;
                                    break;
                                case 26:
                                    str = STR_helpHTC_text2;
                                    break;
                                case 27:
                                    str = STR_helpHTC_p;
                                    break;
                                case 28:
                                    str = STR_helpHTC_q;
                                    break;
                                default:
                                    str = " ";
                                    break;
                            }
                            helpH += font.drawText(g, sprites[8], str, -1, 0, 99, 2, GameCanvas.width - 2, ix - 2, (iy2 + helpH) + subScroll / 5 - 1, 1, 0);
                            if (ic < 28) {
                                helpH += lineHeight;
                            }
                            ic++;
                        }
                        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        break;
                    case MENU_ITEM_ABOUT2 /*145*/:
                        // Same scheme over 28 entries, with no extra gap added between them.
                        g.setClip(0, menuTop, GameCanvas.width, scrollVisible - 1);
                        helpH = 0;
                        ic = 0;
                        while (ic < 28) {
                            switch (ic) {
                                case 0:
                                    str = STR_credits_text1;
                                    break;
                                case 1:
                                    str = STR_credits_text1a;
                                    break;
                                case 2:
                                    str = STR_credits_text2;
                                    break;
                                case 3:
                                    str = STR_credits_text2a;
                                    break;
                                case 4:
                                    str = STR_credits_text3;
                                    break;
                                case 5:
                                    str = STR_credits_text3a;
                                    break;
                                case 6:
                                    str = STR_credits_text4;
                                    break;
                                case 7:
                                    str = STR_credits_text5a;
                                    break;
                                case 8:
                                    str = STR_credits_text5;
                                    break;
                                case 9:
                                    str = STR_credits_text5b;
                                    break;
                                case 10:
                                    str = STR_credits_text5c;
                                    break;
                                case 11:
                                    str = STR_credits_text6;
                                    break;
                                case 12:
                                    str = STR_credits_text7a;
                                    break;
                                case 13:
                                    str = STR_credits_text7;
                                    break;
                                case 14:
                                    str = STR_credits_text8;
                                    break;
                                case 15:
                                    str = STR_credits_text9a;
                                    break;
                                case 16:
                                    str = STR_credits_text9;
                                    break;
                                case 17:
                                    str = STR_credits_text10;
                                    break;
                                case 18:
                                    str = STR_credits_text11a;
                                    break;
                                case 19:
                                    str = STR_credits_text11;
                                    break;
                                case 20:
                                    str = STR_credits_text12;
                                    break;
                                case 21:
                                    str = STR_credits_text13a;
                                    break;
                                case 22:
                                    str = STR_credits_text13;
                                    break;
                                case 23:
                                    str = STR_credits_text14;
                                    break;
                                case 24:
                                    str = " ";
                                    break;
                                case 25:
                                    str = STR_credits_title;
                                    break;
                                case 26:
                                    str = STR_game_credits;
                                    break;
                                case 27:
                                    str = STR_versionnumber;
                                    break;
                                default:
                                    str = " ";
                                    break;
                            }
                            helpH += font.drawText(g, sprites[8], str, -1, 0, 99, 2, GameCanvas.width - 2, ix - 2, (iy2 + helpH) + subScroll / 5 - 1, 1, 0);
                            ic++;
                        }
                        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        break;
                    case MENU_ITEM_CPR /*146*/:
                        font.drawText(g, sprites[8], "From the comic book of", -1, 0, 99, 2, GameCanvas.width, ix, iy2 - 20, 1, 0);
                        font.drawText(g, sprites[8], "J.V. Hamme and P. Francq", -1, 0, 99, 2, GameCanvas.width, ix, iy2 - 6, 1, 0);
                        font.drawText(g, sprites[8], "(c) Dupuis, 2007", -1, 0, 99, 2, GameCanvas.width, ix, iy2 + 28, 1, 0);
                        break;
                    case MENU_ITEM_BUYEXIT /*147*/:
                        // The question for the link offer comes from the property read by
                        // getLabel.
                        font.drawText(g, sprites[8], payQuestion, -1, 0, 99, 2, GameCanvas.width - 2, ix, iy2, 1, 0);
                        break;
                    case MENU_ITEM_BUYRESET /*148*/:
                        // The reset and lose-progress dialogs draw their fixed question 10 pixels
                        // below the object's y.
                        font.drawText(g, sprites[8], STR_buy_question, -1, 0, 99, 2, GameCanvas.width - 2, ix, iy2 + 10, 1, 0);
                        break;
                    case MENU_ITEM_BUYCHEAT /*149*/:
                        font.drawText(g, sprites[8], STR_buy_question2, -1, 0, 99, 2, GameCanvas.width - 2, ix, iy2 + 10, 1, 0);
                        break;
                    case MENU_ITEM_CATEGORY /*150*/:
                        // Heading text chosen by the current state and centred on the object's x.
                        String text;
                        switch (state) {
                            case 3:
                                text = "Menu";
                                break;
                            case 4:
                                text = "Options";
                                break;
                            case 5:
                                text = "Play";
                                break;
                            case 7:
                                text = "Who is Largo Winch?";
                                break;
                            case 8:
                            case 9:
                            case 10:
                                text = STR_gamedetails;
                                break;
                            case 11:
                                text = "How to Play?";
                                break;
                            case 12:
                                text = "About";
                                break;
                            case 14:
                                text = payLabel;
                                break;
                            case 17:
                                text = "Exit";
                                break;
                            case 20:
                                text = "Help";
                                break;
                            default:
                                text = " ";
                                break;
                        }
                        font.drawText(g, sprites[8], text, ix - font.textWidth(sprites[8], text) / 2, iy2);
                        break;
                }
            }
            // Row labels, keyed by the current state and the row's object type; objects that are
            // not rows match no case and draw nothing here.
            switch (state) {
                case 3:
                    switch (objType[iObj]) {
                        case 132:
                            font.drawText(g, sprites[8], "Play", ix - font.textWidth(sprites[8], "Play") / 2, iy2);
                            break;
                        case MENU_ITEM_OPTIONS /*133*/:
                            font.drawText(g, sprites[8], "Options", ix - font.textWidth(sprites[8], "Options") / 2, iy2);
                            break;
                        case MENU_ITEM_HELP /*134*/:
                            font.drawText(g, sprites[8], "Help", ix - font.textWidth(sprites[8], "Help") / 2, iy2);
                            break;
                        case 135:
                            font.drawText(g, sprites[8], "About", ix - font.textWidth(sprites[8], "About") / 2, iy2);
                            break;
                        case MENU_ITEM_MOREGAMES /*136*/:
                            // Row 4 is the link entry when buyText is set, otherwise Exit,
                            // matching the row dispatch in render.
                            if (buyText) {
                                font.drawText(g, sprites[8], payLabel, ix - font.textWidth(sprites[8], payLabel) / 2, iy2);
                                break;
                            } else {
                                font.drawText(g, sprites[8], "Exit", ix - font.textWidth(sprites[8], "Exit") / 2, iy2);
                                break;
                            }
                        case MENU_ITEM_EXIT /*137*/:
                            // Row 5 exists only with buyText, where it is Exit.
                            if (buyText) {
                                font.drawText(g, sprites[8], "Exit", ix - font.textWidth(sprites[8], "Exit") / 2, iy2);
                                break;
                            } else {
                                break;
                            }
                    }
                    break;
                case 4:
                    switch (objType[iObj]) {
                        case 132:
                            if (GameFlow.soundOn) {
                                font.drawText(g, sprites[8], "Sound: On", ix - font.textWidth(sprites[8], "Sound: On") / 2, iy2);
                                break;
                            } else {
                                font.drawText(g, sprites[8], "Sound: Off", ix - font.textWidth(sprites[8], "Sound: Off") / 2, iy2);
                                break;
                            }
                        case MENU_ITEM_OPTIONS /*133*/:
                            font.drawText(g, sprites[8], "Reset Progression", ix - font.textWidth(sprites[8], "Reset Progression") / 2, iy2);
                            break;
                    }
                    break;
                case 5:
                    // Without a save the rows are New Game, level and god mode; with one, Continue
                    // comes first and shifts the rest down by one.
                    if (!hasProgress) {
                        switch (objType[iObj]) {
                            case 132:
                                font.drawText(g, sprites[8], "New Game", ix - font.textWidth(sprites[8], "New Game") / 2, iy2);
                                break;
                            case MENU_ITEM_OPTIONS /*133*/:
                                // Shows GameFlow.level, updated live as keys 2 and 4 step it.
                                font.drawText(g, sprites[8], "level: " + GameFlow.level, ix - font.textWidth(sprites[8], "level: " + GameFlow.level) / 2, iy2);
                                break;
                            case MENU_ITEM_HELP /*134*/:
                                if (GameFlow.godMode) {
                                    font.drawText(g, sprites[8], "god mode: ON", ix - font.textWidth(sprites[8], "god mode: ON") / 2, iy2);
                                } else {
                                    font.drawText(g, sprites[8], "god mode: OFF", ix - font.textWidth(sprites[8], "god mode: OFF") / 2, iy2);
                                }
                                break;
                        }
                    } else {
                        switch (objType[iObj]) {
                            case 132:
                                font.drawText(g, sprites[8], "Continue", ix - font.textWidth(sprites[8], "Continue") / 2, iy2);
                                break;
                            case MENU_ITEM_OPTIONS /*133*/:
                                font.drawText(g, sprites[8], "New Game", ix - font.textWidth(sprites[8], "New Game") / 2, iy2);
                                break;
                            case MENU_ITEM_HELP /*134*/:
                                font.drawText(g, sprites[8], "level: " + GameFlow.level, ix - font.textWidth(sprites[8], "level: " + GameFlow.level) / 2, iy2);
                                break;
                            case 135:
                                if (GameFlow.godMode) {
                                    font.drawText(g, sprites[8], "god mode: ON", ix - font.textWidth(sprites[8], "god mode: ON") / 2, iy2);
                                } else {
                                    font.drawText(g, sprites[8], "god mode: OFF", ix - font.textWidth(sprites[8], "god mode: OFF") / 2, iy2);
                                }
                                break;
                        }
                    }
                    break;
                case 20:
                    switch (objType[iObj]) {
                        case 132:
                            font.drawText(g, sprites[8], "How to Play?", ix - font.textWidth(sprites[8], "How to Play?") / 2, iy2);
                            break;
                        case MENU_ITEM_OPTIONS /*133*/:
                            font.drawText(g, sprites[8], "Who is Largo Winch?", ix - font.textWidth(sprites[8], "Who is Largo Winch?") / 2, iy2);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Interpolates from vmin to vmax with blend in 1/256 steps, clamping outside 0..256. Example:
     * lerp(-360, 40, 128) = ((400 * 128) >> 8) - 360 = -160.
     */
    public static int lerp(int vmin, int vmax, int blend) {
        if (blend < 0) {
            return vmin;
        }
        if (blend >= 256) {
            return vmax;
        }
        return (((vmax - vmin) * blend) >> 8) + vmin;
    }

    // Fixed-point ease curve: accelerates until a, constant speed until b, then decelerates (256 = 1.0)
    public static int easeCurve(int a, int b, int blend) {
        // sN is the top speed, chosen so the curve ends near 256: 512 * 256 divided by 256 + b -
        // a. Example with a = b = 128: sN = 512, and blend 64 gives 32, blend 128 gives q = 128,
        // blend 192 gives 128 + 96 = 224.
        int res;
        if (blend < 0) {
            return 0;
        }
        if (blend >= 256) {
            return 256;
        }
        int one = 512 << 8;
        int sN = one / ((256 + b) - a);
        // Acceleration branch: the speed grows linearly from 0, so the value grows with blend
        // squared up to q at blend a.
        if (blend < a) {
            res = ((((sN * blend) >> 8) * blend) / (a << 1));
        } else {
            int q = (sN * a) >> 9;
            // Constant-speed branch between a and b, continuing from q at slope sN/256.
            if (blend < b) {
                res = q + ((((blend - a) * sN) >> 8));
            } else {
                // Deceleration branch: the speed falls linearly to zero at blend 256. Example with
                // a = 0 and b = 128 (sN 341): blend 192 gives 0 + 170 + 63 = 233, and blend 255
                // gives 255, which the clamp at 256 rounds up at the end.
                res = q + (((b - a) * sN) >> 8) + ((((blend - ((blend * blend) >> 9)) - b) + ((b * b) >> 9)) * sN) / (256 - b);
            }
        }
        return res;
    }
}
