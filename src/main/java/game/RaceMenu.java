package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BitmapFont;
import unnamed.FrameAnimation;
import unnamed.ImageLoader;
import unnamed.MathUtil;
import unnamed.ScoreRecord;
import unnamed.SoundController;

/**
 * Main menu and settings screens canvas.
 * <p>
 * Renders the shell of the game before and after races: showing the splash, navigating the menu
 * (continue, new game, settings, help, language, scores, about, exit), selecting a
 * game mode, car and track, entering a high-score name and confirming quit. Settings are kept
 * in the {@code cfg_*} static fields on the main class.
 */
public final class RaceMenu extends Canvas implements Runnable {

    /** Run-loop thread driving splash timeout and repainting. */
    private Thread thread;
    /** Current menu state; one of the {@code ST_*} state constants. */
    private byte state = 0;
    /** Sound controller used for the background music and menu effects. */
    private SoundController sound;
    /** Currently highlighted item index in the main menu. */
    private byte selected = 0;
    /** Start-of-splash timestamp (ms) used to leave the splash state. */
    private long startTime = 0;
    
    /** Cached canvas width in pixels, captured from {@code getWidth()}. */
    private int width = 0;
    /** Cached canvas height in pixels, captured from {@code getHeight()}. */
    private int height = 0;
    
    /** Localised main-menu entries (continue, new game, settings, ...). */
    private String[] menuItems = new String[8];
    /** Localised language names shown in the language-selection screen. */
    private String[] langItems = new String[5];
    /** Localised option labels (music, sound, vibration) for the settings screen. */
    private String[] optionItems = new String[3];
    /** Localised game-mode labels (single race / championship). */
    private String[] modeItems = new String[2];
    /** Car names shown on the car picker, upper-cased for display. */
    private String carNames[] = {"Blue lightning".toUpperCase(), "Green fury".toUpperCase(),
        "Red devil".toUpperCase(), "Yellow beast".toUpperCase()};
    /** Small arrow sprite drawn next to the selected menu item. */
    private Sprite arrowSprite = null;
    /** Animated flames beside the selected menu item. */
    private FrameAnimation flamesAnim = null;
    /** Side arrows pair drawn when selecting cars or tracks. */
    private FrameAnimation selectArrows = null;
    /** Reference to the main game class used for navigation, scoring and settings. */
    private IsoRace race;
    /** Track data {@code [y][x]} loaded on the track-preview screen. */
    private int[][] trackData;
    
    
    /** Ten-character name entry buffer for the high-score screen. */
    private char[] nameChars = "          ".toCharArray();
    /** Index of the high-score name character currently being edited. */
    private byte nameCursor = 0;
    /** Currently selected character index within the multi-tap alphabet group. */
    private byte charIndex = 0;
    /** Timestamp (ms) of the last key press on the name-entry screen. */
    private long lastKeyTime = 0;
    /** Last key value seen on the name-entry screen, used for multi-tap. */
    private long lastKey = 0;
    
    /** Flag set to true once {@code wrapText} has laid out the help/about text. */
    private boolean textReady = false;
    /** Wrapped lines of the current help or about text. */
    private Vector lines = new Vector();
    /** True once scrolling has reached the last line of {@link #lines}. */
    private boolean textEnd = false;
    /** Index of the first visible line inside the scrolling text view. */
    private byte scrollLine = 0;
    
    /** Index of the currently-highlighted option row in option-based submenus. */
    private byte option = 0;
    /** Most recent {@link javax.microedition.lcdui.Canvas#getGameAction(int)} result. */
    private int gameAction = -999;
    /** Set after a handled key press; further presses are ignored until the next paint clears it. */
    private boolean busy = false;
    
    /** Index of the first menu item shown (0 when continuation is enabled). */
    private byte firstItem = 0;
    
    /** Opening splash screen. */
    private final static byte ST_SPLASH = 0;
    /** Main menu with the eight navigable entries. */
    private final static byte ST_MENU = 1;
    /** Settings screen toggling music, sound and vibration. */
    private final static byte ST_SETTINGS = 2;
    /** Scrolling help screen. */
    private final static byte ST_HELP = 3;
    /** Language picker for the multi-locale text resources. */
    private final static byte ST_LANG = 4;
    /** High-score table screen. */
    private final static byte ST_SCORES = 5;
    /** About screen. */
    private final static byte ST_ABOUT = 6;
    /** Game-mode picker (single race or championship). */
    private final static byte ST_GAME_MODE = 7;
    /** Track preview screen shown before starting a single race. */
    private final static byte ST_CHOOSE_TRACK = 8;
    /** Car picker shown before starting a race. */
    private final static byte ST_CHOOSE_CAR = 9;
    /** Quit confirmation dialog. */
    private final static byte ST_QUIT = 10;
    /** Starts the race as soon as this state is entered. */
    private final static byte ST_START_RACE2 = 11;
    /** Name-entry screen shown when the player achieved a high score. */
    private final static byte ST_INPUT_NAME = 12;
    
    /**
     * Creates the main menu and loads the language bundle matching {@link IsoRace#cfg_lang}.
     * <p>
     * When {@code resume} is true the menu opens directly on the main menu; otherwise it
     * starts with the splash screen.
     *
     * @param race       reference to the main game class.
     * @param resume     true to skip the splash screen and open the main menu.
     * @param sound      shared sound controller reused from the main class.
     */
    public RaceMenu(IsoRace race, boolean resume, SoundController sound) {
        this.race = race;
        this.sound = sound;
        if (resume) {
            setState(ST_MENU);
        } else {
            setState(ST_SPLASH);
        }
        // Full-screen mode is switched on before width and height are read, so the cached size is
        // the full-screen canvas size.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        selected = 0;
        
        // The language bundle has to be loaded before loadMenuTexts, which reads every label
        // through IsoRace.getString.
        race.getBoundleFile("/text/app_"+GameData.langCodes[IsoRace.cfg_lang]+".txt.JUTF");
        loadMenuTexts();
        
        // firstItem is the lowest selectable menu index: 0 shows the continue entry, 1 hides it.
        // It must be set before the first paint because paint and keyPressed both subtract it from
        // selected.
        if (IsoRace.cfg_kontynuacja) {
            firstItem = 0;
        } else {
            firstItem = 1;
        }
        
        // The check hides the continue entry by moving the highlight to index 1 when there is no
        // game to resume.
        if (selected == 0) {
            if (firstItem == 1) {
                selected++;
            }
        }
    }
    
    /**
     * Loads the menu sprites and animations.
     * <p>
     * Should be called once after the canvas has been constructed and before the first
     * {@link #paint(Graphics)} pass. The arrow sprite cycles through the three-frame source image.
     */
    public final void loadSprites() {
        // The source image holds three frames side by side, so each frame is one third of its
        // width and the full height.
        arrowSprite = new Sprite(ImageLoader.load("/menu/smallarrows.png"), ImageLoader.load("/menu/smallarrows.png").getWidth() / 3, ImageLoader.load("/menu/smallarrows.png").getHeight());
        arrowSprite.setFrameSequence(new int[]{0, 1, 2});
        // The reference pixel is the centre of the whole strip, not the centre of one frame.
        arrowSprite.defineReferencePixel(ImageLoader.load("/menu/smallarrows.png").getWidth() / 2, ImageLoader.load("/menu/smallarrows.png").getHeight() / 2);
        
        // The flames image holds three frames stacked vertically, so each frame is one third of
        // its height.
        flamesAnim = new FrameAnimation(ImageLoader.load("/menu/flames.png"), ImageLoader.load("/menu/flames.png").getWidth(), ImageLoader.load("/menu/flames.png").getHeight() / 3);
        // The sequence 1, 2, 1 never shows frame 0.
        flamesAnim.setSequence(new int[]{1, 2, 1}, 20);
        flamesAnim.setFrameCount(3);
        
        // The select-arrows image is split into two frames side by side, each half its width.
        selectArrows = new FrameAnimation(ImageLoader.load("/menu/select_arrows.png"), ImageLoader.load("/menu/select_arrows.png").getWidth() / 2, ImageLoader.load("/menu/select_arrows.png").getHeight());
        selectArrows.setFrameCount(3);
        selectArrows.setTransform(Sprite.TRANS_NONE);
    }
    
    /**
     * Transitions the menu to a new state.
     * <p>
     * Some states (race start, help, about, option pickers) have one-shot side effects
     * (starting the race, prepping the wrapped text, resetting the option index).
     * {@code ST_START_RACE2} and state 123 both ask the game class to start the race.
     *
     * @param state  one of the {@code ST_*} state constants.
     */
    public final void setState(byte state) {
        this.state = state;
        
        // Help and about text wraps to six sevenths of the screen width; for example a 240-pixel
        // screen gives 205 pixels.
        int helpWidth = 6 * width / 7;
        switch (state) {
            case ST_SPLASH:
                startTime = System.currentTimeMillis();
                break;
            case ST_MENU:
                // The continue entry can become available or unavailable between visits, so
                // firstItem is worked out again each time the menu is entered.
                if (IsoRace.cfg_kontynuacja) {
                    firstItem = 0;
                } else {
                    firstItem = 1;
                }
                // Keeps the highlight off the hidden continue entry: with firstItem 1, a selection
                // of 0 moves to 1.
                if (selected == 0) {
                    if (firstItem == 1) {
                        selected++;
                    }
                }
                break;
            case ST_SETTINGS:
                break;
            case ST_HELP:
                wrapText(IsoRace.getString("help_text").toUpperCase(), helpWidth, Fonts.altSelected);
                break;
            case ST_LANG:
                // The language picker opens with the active language highlighted, so confirming
                // without moving reloads the same bundle.
                option = IsoRace.cfg_lang;
                break;
            case ST_SCORES:
                break;
            case ST_ABOUT:
                wrapText(IsoRace.getString("about_text").toUpperCase(), helpWidth, Fonts.altSelected);
                break;
            case ST_GAME_MODE:
                option = IsoRace.cfg_game_mode;
                break;
            case ST_CHOOSE_TRACK:
                // Entering the track picker always resets to track 0 and loads its layout right
                // away; paint reads trackData without a null check.
                option = 0;
                trackData = GameData.loadTrack(option);
                break;
            case ST_CHOOSE_CAR:
                option = 0;
                break;
            case ST_QUIT:
                break;
            case ST_START_RACE2:
                race.startRace((byte) 20);
                break;
                
            // Value 123 matches no ST_* constant but starts the race the same way as
            // ST_START_RACE2.
            case 123:
                race.startRace((byte) 20);
                break;
                
        }
    }
    
    /**
     * Draws a red diagnostic message when a paint call throws.
     * <p>
     * Recovery path used by {@link #paint(Graphics)} so that menu rendering failures (missing
     * resources, font errors, ...) are visible instead of silently leaving the screen blank.
     *
     * @param g         current graphics context.
     */
    private void drawError(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(255, 0, 0);
        g.drawString(("ERROR; CLICK TO RESTORE"), 10, (height / 2), 0);
    }
    
    /**
     * Renders the "back" label in the bottom-left corner.
     *
     * @param g         current graphics context.
     * @param font      font used to draw the label.
     */
    private void drawBack(Graphics g, BitmapFont font) {
        font.drawText(g, (IsoRace.getString("m_back")).toCharArray(), 5, (this.height - 3), Graphics.LEFT | Graphics.BOTTOM);
    }
    
    /**
     * Renders the "back" and "next" labels in the bottom-left and bottom-right corners.
     *
     * @param g         current graphics context.
     * @param font      font used to draw the labels.
     */
    private void drawBackNext(Graphics g, BitmapFont font) {
        drawBack(g, font);
        font.drawText(g, (IsoRace.getString("m_next")).toCharArray(), (width - 5), (this.height - 3), Graphics.RIGHT | Graphics.BOTTOM);
        
    }
    
    /**
     * Draws the selection bar plus decorative flames and side arrows highlighting
     * {@code menuMarkIndex} in the current list.
     *
     * @param g             current graphics context.
     * @param spaceY        vertical offset of the first row.
     * @param spaceRow      vertical row size in pixels.
     * @param menuMarkIndex zero-based index of the highlighted option.
     */
    private void drawSelectBar(Graphics g, int spaceY, int spaceRow, int menuMarkIndex) {
        try {
            g.drawImage(ImageLoader.load("/menu/selectbar.png"), (width >> 1), (spaceY + menuMarkIndex * spaceRow), Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_selectbar");
        }
        
        try {
            // The flames, bar and side arrows are all centred on the same row: spaceY plus the
            // index times the row height.
            flamesAnim.setPosition((width >> 1), (spaceY + menuMarkIndex * spaceRow));
            flamesAnim.paint(g);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_flames");
        }
        
        try {
            arrowSprite.setPosition((width >> 1) + 74, (spaceY + menuMarkIndex * spaceRow) - 4);
            arrowSprite.paint(g);
            // The same sprite draws both arrows: plain on the right, mirrored on the left. The
            // transform is reset afterwards so later users of arrowSprite start from TRANS_NONE.
            arrowSprite.setTransform(Sprite.TRANS_MIRROR);
            arrowSprite.setPosition((width >> 1) - 80, (spaceY + menuMarkIndex * spaceRow) - 4);
            arrowSprite.paint(g);
            // The frame advances once per paint, so the arrows animate at the repaint rate.
            arrowSprite.nextFrame();
            arrowSprite.setTransform(Sprite.TRANS_NONE);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_smallarrows");
        }
        
        
    }
    
    /**
     * Dispatches the rendering of the current menu state.
     * <p>
     * Renders the appropriate listing (main menu, settings, language, scores, help/about,
     * car/track picker, name entry, ...) on top of the active background.
     *
     * @param g     current graphics context.
     */
    public final void paint(Graphics g) {
        int i = 0;
        
        Image img = null;
        
        // Without the continue entry, the list starts 20 pixels lower. That is one row lower only
        // if the row height is 20.
        int firstItemY = IsoRace.cfg_kontynuacja ? 63 : 83;
        int scoresListStart = 43;
        int nameStartY = 35;
        int[] offsets = {15, 30, 40, 24, 40};
        
        String scoreLeader = ("........  ");
        
        BitmapFont small = Fonts.small;
        BitmapFont font = Fonts.selected;
        BitmapFont normal = Fonts.normal;
        BitmapFont altfont1 = Fonts.altSelected;
        
        // One pixel less than the alternative font's line height, so rows overlap slightly.
        int item_height = altfont1.lineHeight - 1;
        // For example, a 240-pixel screen puts the score column at x = 115.
        int leftScoreMargin = width / 2 - 8 + 3;
        
        BitmapFont aktfont;
        BitmapFont altfont;
        BitmapFont akttitle;
        
        // The splash draws its own full-screen image, so the background and top bar are skipped
        // only in that state.
        if (state != ST_SPLASH) {
            try {
                g.drawImage(ImageLoader.load(GameData.backgroundPath), 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(ImageLoader.load("/menu/topbar.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                
            } catch (Exception e) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
            }
        }
        switch (state) {
            case ST_SPLASH:
                try {
                    g.drawImage(ImageLoader.load(GameData.splashPath), (0), (0), Graphics.LEFT | Graphics.TOP);
                } catch (Exception e) {
                    System.out.println("BRAK img_splash");
                }
                break;
            case ST_MENU:
                try {
                    try {
                        g.drawImage(ImageLoader.load("/menu/menu_font.png"), (width >> 1), 40, Graphics.HCENTER | Graphics.BOTTOM);
                    } catch (Exception e) {
                        System.out.println("BRAK FinalData.img_menu_font");
                    }
                    
                    try {
                        // The bar index is relative to the first visible item, so it lines up with
                        // the rows drawn below, which start at firstItem.
                        drawSelectBar(g, firstItemY, item_height, selected - firstItem);
                    } catch (Exception e) {
                        System.out.println("BRAK w drawFlamesMark() ");
                    }
                    
                    try {
                        for (i = firstItem; i < menuItems.length; i++) {
                            
                            if (i == selected) {
                                
                                font.drawText(g, (menuItems[i].toCharArray()), (width >> 1), firstItemY + (i - firstItem) * item_height, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                
                                normal.drawText(g, (menuItems[i].toCharArray()), (width >> 1), firstItemY + (i - firstItem) * item_height, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            
                        }
                    } catch (Exception e) {
                        System.out.println("BRAK fontow");
                    }
                } catch (Exception e) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, width, height);
                    for (i = firstItem; i < menuItems.length; i++) {
                        
                        if (i == selected) {
                            g.setColor(255, 255, 255);
                        } else {
                            g.setColor(255, 0, 0);
                        }
                        g.drawString((menuItems[i]), (width >> 1) - 40, 50 + (i - firstItem) * item_height, 0);
                    }
                }
                
                break;
            case ST_SETTINGS:
                try {
                    Fonts.title.drawText(g, (menuItems[selected].toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                } catch (Exception e) {
                }
                
                // Language index 4 uses the alternative font pair here. The game-mode screen below
                // instead uses the default pair only for index 0.
                switch (IsoRace.cfg_lang) {
                    case 4:
                        aktfont = Fonts.altSelected;
                        altfont1 = Fonts.altNormal;
                        break;
                    default:
                        aktfont = font;
                        altfont1 = normal;
                        break;
                }
                // Keeps option inside the three settings rows even if another screen left a larger
                // value.
                if (option > 2) {
                    option = 0;
                }
                String txt = null;
                try {
                    drawSelectBar(g, 83, item_height, option);
                    for (i = 0; i < optionItems.length; i++) {
                        if (i == 0) {
                            txt = (IsoRace.cfg_music) ? optionItems[i] + " " + (IsoRace.getString("op_on")) : optionItems[i] + " " + (IsoRace.getString("op_off"));
                        } else if (i == 1) {
                            txt = (IsoRace.cfg_sound) ? optionItems[i] + " " + (IsoRace.getString("op_on")) : optionItems[i] + " " + (IsoRace.getString("op_off"));
                        } else if (i == 2) {
                            txt = (IsoRace.cfg_vibration) ? optionItems[i] + " " + (IsoRace.getString("op_on")) : optionItems[i] + " " + (IsoRace.getString("op_off"));
                            
                        }
                        if (i == option) {
                            aktfont.drawText(g, (txt.toCharArray()), (width >> 1), 83 + i * item_height, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            altfont1.drawText(g, (txt.toCharArray()), (width >> 1), 83 + i * item_height, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        
                    }
                    drawBack(g, small);
                } catch (Exception e) {
                    drawError(g);
                }
                
                break;
            case ST_HELP:
                
                try {
                    Fonts.title.drawText(g, (menuItems[selected].toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                    
                    drawScrollText(g, width / 2, 55, 170, 17, small, -4);
                    
                    drawBack(g, small);
                    
                } catch (Exception e) {
                    drawError(g);
                }
                
                break;
            case ST_ABOUT:
                try {
                    Fonts.title.drawText(g, (menuItems[selected].toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                    
                    drawScrollText(g, width / 2, 55, 260, 17, small, -4);
                    drawBack(g, small);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
            case ST_LANG:
                try {
                    Fonts.title.drawText(g, (menuItems[selected].toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                    
                    drawSelectBar(g, 83, item_height, option);
                    
                    for (i = 0; i < langItems.length; i++) {
                        
                        if (i == option) {
                            font.drawText(g, (langItems[i].toCharArray()), (width >> 1), 83 + i * item_height, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            normal.drawText(g, (langItems[i].toCharArray()), (width >> 1), 83 + i * item_height, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    drawBack(g, small);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
                
                
                
            case ST_SCORES:
                try {
                    Fonts.title.drawText(g, (menuItems[selected].toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                    String[] names = IsoRace.cfg_nicks;
                    int[] values = IsoRace.cfg_scores;
                    
                    
                    
                    // The table always reads ten entries, so cfg_nicks and cfg_scores must each
                    // hold at least ten.
                    for (i = 0; i < 10; i++) {
                        int leftMargin = 25;
                        // Rows 1, 4 and 10 get their own right-aligned number margins, to adjust
                        // for the width of those labels in the small font.
                        switch (i) {
                            case 0:
                                leftMargin = 22 + 2;
                                break;
                            case 3:
                                leftMargin = 22 + 2;
                                break;
                            case 9:
                                leftMargin = 22 + 6;
                                break;
                        }
                        
                        // scoresListStart moves down before each row is drawn, so the first row is
                        // at 43 plus (lineHeight − 3), not at 43.
                        small.drawText(g, (i + 1 + ".").toCharArray(), leftMargin, scoresListStart += small.lineHeight - 3, Graphics.RIGHT | Graphics.TOP);
                        small.drawText(g, (names[i].toCharArray()), leftMargin + 1, scoresListStart, Graphics.LEFT | Graphics.TOP);
                        // The dotted filler string goes in front of each score to create the
                        // leader between name and value.
                        small.drawText(g, (scoreLeader + values[i]).toCharArray(), leftScoreMargin, scoresListStart, Graphics.LEFT | Graphics.TOP);
                        
                    }
                    
                    drawBack(g, small);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
                
                
            case ST_GAME_MODE:
                try {
                    Fonts.title.drawText(g, (menuItems[selected].toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                    
                    drawSelectBar(g, 83, item_height, option);
                } catch (Exception e) {
                }
                
                switch (IsoRace.cfg_lang) {
                    case 0:
                        aktfont = font;
                        altfont1 = normal;
                        break;
                    default:
                        aktfont = Fonts.altSelected;
                        altfont1 = Fonts.altNormal;
                        break;
                }
                try {
                    for (i = 0; i < modeItems.length; i++) {
                        
                        if (i == option) {
                            aktfont.drawText(g, (modeItems[i].toCharArray()), (width >> 1), 83 + i * item_height, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            altfont1.drawText(g, (modeItems[i].toCharArray()), (width >> 1), 83 + i * item_height, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    drawBackNext(g, small);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
                
            case ST_CHOOSE_CAR:
                img = null;
                
                try {
                    if (option == 0) {
                        img = ImageLoader.load("/menu/menu_graycar.png");
                    } else if (option == 1) {
                        img = ImageLoader.load("/menu/menu_greencar.png");
                    } else if (option == 2) {
                        img = ImageLoader.load("/menu/menu_redcar.png");
                    } else if (option == 3) {
                        img = ImageLoader.load("/menu/menu_yellowcar.png");
                    }
                } catch (Exception ex) {
                }
                int clipX = 0, clipY = 0;
                int clipW = 0, clipH = 0;
                
                // In this state only, the row height is shortened to the alternative line height
                // minus 5, because the stats rows are packed more tightly.
                item_height = altfont1.lineHeight - 5;
                
                aktfont = Fonts.altSelected;
                BitmapFont aktfont2 = Fonts.small;
                
                int leftDivisor;
                int barX;
                int txty;
                // The labels start at the width divided by leftDivisor. For example, 240/12 = 20
                // px for language 0 and 240/20 = 12 px for others. barX is where the stat bars
                // start: 9/24 of the width is 90 px, and 13/24 is 130 px.
                switch (IsoRace.cfg_lang) {
                    case 0:
                        leftDivisor = 12;
                        barX = 9 * width / 24;
                        txty = 35;
                        break;
                    default:
                        leftDivisor = 20;
                        barX = 13 * width / 24;
                        txty = 30;
                        break;
                }

                
                switch (IsoRace.cfg_lang) {
                    case 0:
                        akttitle = Fonts.title;
                        break;
                    default:
                        akttitle = aktfont;
                        break;
                }
                akttitle.drawText(g, (IsoRace.getString("m_ch_car")).toCharArray(), (width >> 1), (txty), (Graphics.BOTTOM | Graphics.HCENTER));
                
                try {
                    g.drawImage(img, (width >> 1), 40, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(ImageLoader.load("/menu/selectbar.png"), (width >> 1), (131), Graphics.VCENTER | Graphics.HCENTER);
                    
                    // option must stay between 0 and 3, matching the four car names and images;
                    // keyPressed wraps it in that range.
                    aktfont.drawText(g, (carNames[option].toCharArray()), (width / 2), 130, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception e) {
                    drawError(g);
                }
                
                // left arrow
                selectArrows.setTransform(Sprite.TRANS_NONE);
                selectArrows.setPosition((width / 12), 130);
                selectArrows.paint(g, Sprite.TRANS_NONE);
                // right arrow
                selectArrows.setTransform(Sprite.TRANS_NONE);
                selectArrows.setPosition(width - (width / 12), 130);
                selectArrows.paint(g, Sprite.TRANS_MIRROR);
                
                // top of the stats rows
                int draw_y = 160;
                
                aktfont2.drawText(g, (IsoRace.getString("t_speed")).toCharArray(), (width / leftDivisor), draw_y + 5, Graphics.BOTTOM | Graphics.LEFT);
                aktfont2.drawText(g, (IsoRace.getString("t_boots")).toCharArray(), (width / leftDivisor), item_height + draw_y + 5, Graphics.BOTTOM | Graphics.LEFT);
                aktfont2.drawText(g, (IsoRace.getString("t_drive")).toCharArray(), (width / leftDivisor), draw_y + item_height * 2 + 5, Graphics.BOTTOM | Graphics.LEFT);
                
                // The clip is saved because each stat bar below narrows it; it is restored after
                // the third bar.
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
                
                g.drawImage(ImageLoader.load("/menu/line.png"), (width / leftDivisor), draw_y + 5 - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage( ImageLoader.load("/menu/line.png"), (width / leftDivisor), item_height + draw_y + 5 - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage( ImageLoader.load("/menu/line.png"), (width / leftDivisor), draw_y + item_height * 2 + 5 - 2, Graphics.LEFT | Graphics.BOTTOM);
                
                // each bar is clipped to the car's stat value
                int len = MathUtil.toInt(GameData.speeds[option]) - 60;
                // The speed bar width is the speed value minus 60, so for example a speed of 100
                // gives a 40-pixel bar.
                g.setClip(barX, draw_y - 2, len, 5);
                g.drawImage(ImageLoader.load("/menu/powerbar.png"), barX, draw_y - 2, Graphics.LEFT | Graphics.TOP);
                len = GameData.boosts[option];
                // The boost bar is that share of the bar image out of 20. For example, 10 on an
                // 80-pixel image gives 40 px.
                g.setClip(barX, item_height + draw_y - 2, len * ImageLoader.load("/menu/powerbar.png").getWidth() / 20, 5);
                g.drawImage(ImageLoader.load("/menu/powerbar.png"), barX, item_height + draw_y - 2, Graphics.LEFT | Graphics.TOP);
                // A lower handling value gives a longer bar: (95 − value) × 10. For example,
                // handling 91 gives 40 px.
                len = (95 - GameData.handling[option]) * 10;
                g.setClip(barX, draw_y + item_height * 2 - 2, len, 5);
                g.drawImage(ImageLoader.load("/menu/powerbar.png"), barX, draw_y + item_height * 2 - 2, Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipW, clipH);
                
                
                drawBackNext(g, small);
                break;
            case ST_CHOOSE_TRACK:
                font = Fonts.selected;
                int trackY = 50;
                try {
                    switch (IsoRace.cfg_lang) {
                        case 4:
                            font.drawText(g, (IsoRace.getString("m_ch_lap0").toCharArray()), (width >> 1), (30), (Graphics.HCENTER | Graphics.BOTTOM));
                            font.drawText(g, (IsoRace.getString("m_ch_lap1").toCharArray()), (width >> 1), (35 + (font.lineHeight << 1) / 3 - 5), (Graphics.HCENTER | Graphics.BOTTOM));
                            break;
                        default:
                            font.drawText(g, (IsoRace.getString("m_ch_lap").toCharArray()), (width >> 1), (30), (Graphics.HCENTER | Graphics.BOTTOM));
                            break;
                    }
                    
                    g.drawImage(ImageLoader.load("/menu/selectbar.png"), 
                            (width >> 1), trackY + 20+96, Graphics.VCENTER | Graphics.HCENTER);

                    small.drawText(g,
                           ( IsoRace.getString("track") + " " + (option + 1)).toCharArray(),
                            (width >> 1), 165, Graphics.VCENTER | Graphics.HCENTER);
                    img = ImageLoader.load("/track_yellow.png");
                    int _clipX = g.getClipX();
                    int _clipY = g.getClipY();
                    int _clipW = g.getClipWidth();
                    int _clipH = g.getClipHeight();
                    
                    int itemX = 0;
                    // odd rows are shifted by half a tile
                    for (int my = 0; my < trackData.length; my++, trackY = trackY + 14 / 2) {
                        // Centring uses 13 px per tile but columns advance 14 px, so wide tracks
                        // drift slightly right of centre.
                        itemX = ((width >> 1) - (trackData[0].length * 13) / 2);
                        // Even rows are moved 7 px left to make the staggered layout; my != 1 is
                        // always true when my is even.
                        if (my % 2 == 0 && my != 1) {
                            itemX = itemX - (14 / 2);
                        }
                        for (int mx = 0; mx < trackData[0].length; mx++, itemX += 14) {
                            int nr = trackData[my][mx];
                            // The tile strip is clipped to one 14×14 cell and shifted left by the
                            // tile number × 14, so only tile nr shows.
                            g.setClip(itemX, trackY, 14, 14);
                            g.drawImage(img, (itemX) - nr * 14, (trackY), Graphics.LEFT | Graphics.TOP);
                            
                        }
                        
                    }
                    g.setClip(_clipX, _clipY, _clipW, _clipH);
                    
                    selectArrows.setTransform(Sprite.TRANS_NONE);
                    selectArrows.setPosition(20, 165);
                    selectArrows.paint(g, Sprite.TRANS_NONE);
                    selectArrows.setTransform(Sprite.TRANS_NONE);
                    selectArrows.setPosition(width - 20, 165);
                    selectArrows.paint(g, Sprite.TRANS_MIRROR);
                    
                    drawBackNext(g, small);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
            case ST_QUIT:
                switch (IsoRace.cfg_lang) {
                    case 4:
                        altfont = Fonts.altSelected;
                        break;
                    default:
                        altfont = font;
                        break;
                }
                try {
                    Fonts.title.drawText(g, (IsoRace.getString("m_exitgame").toCharArray()), (width >> 1), (37), (Graphics.BOTTOM | Graphics.HCENTER));
                    altfont.drawText(g, (IsoRace.getString("m_quit_confirm_1").toCharArray()), (width >> 1), (97), (Graphics.TOP | Graphics.HCENTER));
                    altfont.drawText(g, (IsoRace.getString("m_quit_confirm_2").toCharArray()), (width >> 1), (97 + (altfont.lineHeight + 2)), (Graphics.TOP | Graphics.HCENTER));
                    
                    
                    small.drawText(g, (IsoRace.getString("sf_no")).toCharArray(), (5), (height - 3), (Graphics.BOTTOM | Graphics.LEFT));
                    small.drawText(g, (IsoRace.getString("sf_yes")).toCharArray(), (width - 5), (height - 3), (Graphics.BOTTOM | Graphics.RIGHT));
                } catch (Exception e) {
                }
                break;
                
                
            case ST_START_RACE2:
                break;
            case ST_INPUT_NAME:
                g.drawImage(ImageLoader.load("/menu/puchar.png"),
                        (width - ImageLoader.load("/menu/puchar.png").getWidth()) / 2,
                        (height - ImageLoader.load("/menu/puchar.png").getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);
                
                try {
                    Fonts.title.drawText(g, (IsoRace.getString("n_record").toCharArray()), (width >> 1), (35), (Graphics.BOTTOM | Graphics.HCENTER));
                    
                    // nameStartY builds up through the offsets array, so each line is placed below
                    // the one before it; the order of these draws matters.
                    Fonts.altSelected.drawText(g, (IsoRace.getString("congratulations").toCharArray()), (width >> 1), nameStartY = nameStartY + offsets[0], Graphics.HCENTER | Graphics.TOP);
                    Fonts.altSelected.drawText(g, (IsoRace.getString("enter_name").toCharArray()), (width >> 1), nameStartY = nameStartY + offsets[1], Graphics.HCENTER | Graphics.TOP);
                } catch (Exception e) {
                }
                
                
                font.drawText(g, nameChars, (width >> 1), nameStartY = nameStartY + offsets[2], Graphics.HCENTER | Graphics.TOP);
                
                g.drawImage(ImageLoader.load("/menu/line.png"), (width >> 1), (nameStartY + offsets[3]), Graphics.HCENTER | Graphics.BOTTOM);
                
                try {
                    font.drawText(g, (IsoRace.getString("t_score") + " " + ScoreRecord.score).toCharArray(), (width >> 1), nameStartY + offsets[4], Graphics.HCENTER | Graphics.TOP);
                    small.drawText(g, (IsoRace.getString("t_delete")).toCharArray(), (5), (height - 3), (Graphics.BOTTOM | Graphics.LEFT));
                    small.drawText(g, (IsoRace.getString("t_ok")).toCharArray(), (width - 5), (height - 3), (Graphics.BOTTOM | Graphics.RIGHT));
                } catch (Exception e) {
                }
                
                
                
                break;
        }
        
        // Clearing busy here lets the next key press through only after a frame has been painted
        // with the result of the previous one.
        busy = false;
    }

    /**
     * Starts the menu's run-loop thread.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Stops the run-loop thread.
     * <p>
     * Sets {@link #thread} to {@code null} so the loop in {@link #run()} exits cleanly.
     */
    public final synchronized void stop() {
        // run() exits when thread no longer equals the running thread; it can take up to one wait
        // period to notice.
        thread = null;
    }
    
    /**
     * Menu thread body. Ticks the splash timer and repaints at ~40&nbsp;Hz.
     */
    public final void run() {
        long timeStart = 0;
        long timeEnd = 0;
        while (thread == Thread.currentThread()) {
            // The splash lasts just over three seconds from when ST_SPLASH was entered.
            if (state == ST_SPLASH && System.currentTimeMillis() - startTime > 3000) {
                setState(ST_MENU);//move to menu
            }
            
            timeStart = System.currentTimeMillis();
            // Pending paints are flushed before a new one is queued, so frames don't pile up when
            // painting is slower than the loop.
            serviceRepaints();
            repaint();
            timeEnd = System.currentTimeMillis();
            
            try {
                // The loop aims for a 25 ms period. If painting took longer, it still waits 2 ms
                // so other threads get time.
                if (timeEnd - timeStart < 25) { //25 -  40fps
                    synchronized (this) {
                        this.wait(25 - (timeEnd - timeStart));
                    }
                    
                } else {
                    synchronized (this) {
                        this.wait(2);
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }
    
    
    
    /**
     * Splits {@code text} into wrapped lines no wider than {@code maxwidth} pixels.
     * <p>
     * Uses the supplied font's per-char widths to break at the last space that fits on the
     * current line. {@code '^'} forces a line break. Width-based wrapping is skipped on the
     * about screen. The resulting lines are stored in {@link #lines} for use by
     * {@link #drawScrollText(Graphics, int, int, int, int, BitmapFont, int)}.
     *
     * @param text     source text, possibly already uppercase.
     * @param maxwidth maximum pixel width of a single wrapped line.
     * @param font     font whose glyph widths drive the wrapping decisions.
     */
    private void wrapText(String text, int maxwidth, BitmapFont font) {
        lines.removeAllElements();
        
        Vector res = new Vector();
        StringBuffer current = new StringBuffer();
        
        int pixels_in_line = 0;
        int last_space = 0;
        
        int l = 0;
        char z;
        int last_space_pos = 0;
        
        int text_len = text.length();
        
        while (l < text_len) {
            z = text.charAt(l);
            
            // Spaces and '^' add no width, so a line can run past maxwidth by trailing spaces.
            if (z != ' ' && z != '^') {
                pixels_in_line += font.charWidth(z);
            }
            
            if (z == ' ') {
                last_space = l;
                last_space_pos = current.length();
            }
            
            l++;
            
            // '^' ends the current line even if it is empty, which gives a blank line.
            if (z == '^') { // force new line
                pixels_in_line = 0;
                res.addElement(current.toString().trim());
                
                current = new StringBuffer();
                last_space_pos = 0;
                
                continue;
            }
            
            current.append(z);
            
            // The about screen breaks lines only at '^'; width is ignored there.
            if (pixels_in_line > maxwidth && state != ST_ABOUT) {
                pixels_in_line = 0;
                // Scanning goes back to the last space and continues from it, so the word that
                // overflowed starts the next line. A line with no space after its start breaks
                // before the overflowing character instead.
                if (last_space_pos > 0) {
                    l = last_space;
                    
                    current.setLength(last_space_pos);
                } else {
                    l--;
                    
                    current.setLength(current.length() - 1);
                }
                
                // Unlike the other paths, this adds the StringBuffer itself, untrimmed;
                // drawScrollText turns it into a String through toString.
                res.addElement(current);
                
                current = new StringBuffer();
                last_space_pos = 0;
            }
        }
        
        res.addElement(current.toString().trim());
        
        lines = res;
        
        // Wrapping resets the scroll to the top and clears textEnd, which lets DOWN scroll until
        // the end is reached again.
        textReady = true;
        textEnd = false;
        scrollLine = 0;
    }
    
    
    /**
     * Paints the wrapped text starting at {@link #scrollLine} until {@code textLimit} is passed.
     * <p>
     * Also draws up/down scroll arrows when the text extends beyond the visible region and
     * latches {@link #textEnd} once the last line has been reached.
     *
     * @param g         current graphics context.
     * @param posx      anchor x for each line.
     * @param posy      start y; each line is drawn one row below the previous one.
     * @param textLimit maximum vertical pixel range to draw within.
     * @param itemH     row size in pixels (not used by the layout).
     * @param f         font used to render the lines.
     * @param off       vertical offset applied between lines.
     */
    private void drawScrollText(Graphics g, int posx, int posy, int textLimit, int itemH, BitmapFont f, int off) {
        
        
        arrowSprite.nextFrame();
        
        if (this.scrollLine > 0) {
            arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
            arrowSprite.setPosition((width >> 1), 55);
            arrowSprite.paint(g);
        }
        int j = this.scrollLine;
        int size = lines.size();
        
        for (j = scrollLine; j < size; j++) {
            // Each line goes lineHeight + 1 + off below the previous one. The first line is
            // already one step below posy.
            posy += f.lineHeight + 1 + off;
            f.drawText(g, (lines.elementAt(j).toString().toCharArray()), posx, (posy), (Graphics.TOP | Graphics.HCENTER));
            
            // The down arrow appears only if more lines follow.
            if (posy > textLimit && j < lines.size() - 1) {
                textEnd = false;
                
                arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                arrowSprite.setPosition((width >> 1), posy + 20);
                arrowSprite.paint(g);
                
                break;
            }
        }
        // textEnd is set only when the loop ran past the last line, which stops DOWN in keyPressed
        // from scrolling any further.
        if (j == size) {
            textEnd = true;
        }
    }
    
    
    /**
     * Routes a key press to the active menu state.
     * <p>
     * Handles multi-tap name entry on the high-score screen (saving the score through
     * {@link IsoRace#saveConfiguration(boolean)}), then resolves the
     * {@link javax.microedition.lcdui.Canvas#getGameAction(int)} value and mutates the option
     * index, navigates between states or toggles the settings.
     *
     * @param keyCode raw key code passed by the platform.
     */
    protected final void keyPressed(int keyCode) {
        
        // Only one press is handled per painted frame; paint clears busy again.
        if (busy) {
            return;
        }
        if (state == ST_INPUT_NAME) {
            int key = keyCode;
            if (key >= KEY_NUM2 && key <= KEY_NUM9) {
                
                // A different digit key moves to the next character cell. The cursor stops at the
                // last cell (index 9), and later keys overwrite it.
                if (lastKey != key) {
                    charIndex = -1;
                    if (nameCursor < nameChars.length - 1) {
                        nameCursor++;
                    }
                    
                } else {
                    
                    // Pressing the same key after more than a second moves to a new cell instead
                    // of cycling the current one.
                    if (lastKey == key && System.currentTimeMillis() - lastKeyTime > 1000
                            && nameCursor < nameChars.length - 1) {
                        nameCursor++;
                        charIndex = -1;
                    }
                    
                }
                switch (key) {
                    default:
                        break;
                        
                    // This case can't be reached, because the outer check only lets KEY_NUM2 to
                    // KEY_NUM9 through.
                    case KEY_NUM0:
                        nameChars[nameCursor] = ' ';
                        break;
                    case KEY_NUM2:
                        charIndex++;
                        // Keys 2 to 6 and 8 cycle three letters and keys 7 and 9 cycle four, so
                        // each nameAlphabet group must be at least that long.
                        if (charIndex > 2) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[0].toCharArray()[charIndex];
                        break;
                    case KEY_NUM3:
                        charIndex++;
                        if (charIndex > 2) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[1].toCharArray()[charIndex];
                        break;
                    case KEY_NUM4:
                        charIndex++;
                        if (charIndex > 2) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[2].toCharArray()[charIndex];
                        break;
                    case KEY_NUM5:
                        charIndex++;
                        if (charIndex > 2) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[3].toCharArray()[charIndex];
                        break;
                    case KEY_NUM6:
                        charIndex++;
                        if (charIndex > 2) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[4].toCharArray()[charIndex];
                        break;
                    case KEY_NUM7:
                        charIndex++;
                        if (charIndex > 3) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[5].toCharArray()[charIndex];
                        break;
                    case KEY_NUM8:
                        charIndex++;
                        if (charIndex > 2) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[6].toCharArray()[charIndex];
                        break;
                    case KEY_NUM9:
                        charIndex++;
                        if (charIndex > 3) {
                            charIndex = 0;
                        }
                        nameChars[nameCursor] = GameData.nameAlphabet[7].toCharArray()[charIndex];
                        break;
                }
                
                
                lastKey = key;
                lastKeyTime = System.currentTimeMillis();
                
            }
            // The left soft key clears the current cell and steps back. nameCursor never goes
            // below 0. Setting lastKeyTime to 0 makes a repeat of the same digit start a new cell.
            if (key == IsoRace.L_FUNCTION && nameCursor >= 0) {
                
                nameChars[nameCursor] = ' ';
                nameCursor--;
                if (nameCursor < 0) {
                    nameCursor = 0;
                }
                
                
                lastKeyTime = 0;
            }
            
            // An all-blank name is never saved. Saving stores the trimmed name together with the
            // current ScoreRecord.score.
            if (key == IsoRace.R_FUNCTION && !"".equals(String.valueOf(nameChars).trim())) {
                
                race.putHighScore(String.valueOf(nameChars).trim(), ScoreRecord.score);
                race.saveConfiguration(false);
                setState(ST_MENU);
            }
            
            // Handling continues after this point, but the state switch below does nothing for
            // ST_INPUT_NAME.
            gameAction = -999;
        }
        
        
        
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = keyCode;
        }
        // A game action of 0 means the key has no mapping, so the raw key code is used instead.
        // That lets the soft keys and star/pound be compared directly.
        if (gameAction == 0) {
            gameAction = keyCode;
        }
        
        int key = gameAction;
        
        switch (state) {
            case ST_MENU:
                if (key == UP || key == KEY_NUM2) {
                    selected--;
                    // Moving up wraps to the last entry. Moving down from the last entry wraps to
                    // firstItem, so the hidden continue entry can't be reached.
                    if (selected < firstItem) {// firstItem = 1 hides the continue entry
                        
                        selected = (byte) (menuItems.length - 1);
                    }
                }
                if (key == DOWN || key == KEY_NUM8) {
                    selected++;
                    if (selected == menuItems.length) {
                        selected = firstItem;
                    }
                }
                if (key == FIRE || key == KEY_NUM5) {
                    // GameData.menuStates maps each menu index to the state it opens, so its order
                    // must match menuItems.
                    setState(GameData.menuStates[selected]);
                }
                break;
            case ST_SETTINGS:
                if (key == UP || key == KEY_NUM2) {
                    option--;
                    if (option < 0) {
                        option = (byte) (optionItems.length - 1);
                    }
                }
                if (key == DOWN || key == KEY_NUM8) {
                    option++;
                    if (option > optionItems.length - 1) {
                        option = 0;
                    }
                }
                if (key == FIRE || key == KEY_NUM5) {
                    if (option == 0) {
                        if (IsoRace.cfg_music) {
                            IsoRace.cfg_music = false;
                            sound.stopMusic();
                            sound.releaseMusic();
                        } else {
                            // music and sound effects are mutually exclusive
                            if (IsoRace.cfg_sound) {
                                IsoRace.cfg_sound = false;
                                sound.stopSound();
                                sound.releaseSound();
                            }
                            sound.prepareMusic();
                            IsoRace.cfg_music = true;
                            sound.playMusic();
                        }
                    } else if (option == 1) {
                        
                        if (IsoRace.cfg_sound) {
                            IsoRace.cfg_sound = false;
                            sound.stopSound();
                            sound.releaseSound();
                        } else {
                            if (IsoRace.cfg_music) {
                                IsoRace.cfg_music = false;
                                sound.stopMusic();
                                sound.releaseMusic();
                            }
                            sound.prepareSound();
                            IsoRace.cfg_sound = true;
                            sound.playSound();
                        }
                    }
                    if (option == 2) {
                        if (IsoRace.cfg_vibration) {
                            IsoRace.cfg_vibration = false;
                        } else {
                            IsoRace.cfg_vibration = true;
                            // A short vibration confirms that vibration has just been turned on.
                            race.makeVibra(300);
                        }
                    }
                    
                }
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                }
                break;
                
            case ST_HELP:
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                } else if (textReady) {
                    if (key == UP || KEY_NUM2 == key) {
                        
                        
                        if (scrollLine > 0) {
                            scrollLine--;
                        }
                    }
                    if (key == DOWN || KEY_NUM8 == key) {
                        
                        if (!textEnd) {
                            scrollLine++;
                        }
                    }
                }
                
                break;
            case ST_ABOUT:
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                }
                break;
            case ST_LANG:
                if (key == UP || key == KEY_NUM2) {
                    option--;
                    if (option < 0) {
                        option = (byte) (langItems.length - 1);
                    }
                }
                if (key == DOWN || key == KEY_NUM8) {
                    option++;
                    if (option > langItems.length - 1) {
                        option = 0;
                    }
                }
                
                if (key == FIRE || key == KEY_NUM5) {
                    // The bundle is loaded before cfg_lang is updated and before labels are
                    // reloaded, so loadMenuTexts reads strings from the new language.
                    race.getBoundleFile("/text/app_"+GameData.langCodes[option]+".txt.JUTF");
                    IsoRace.cfg_lang = option;
                    
                    
                    loadMenuTexts();
                }
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                }
                break;
            case ST_SCORES:
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                }
                break;
                
            case ST_GAME_MODE:
                if (key == UP || key == KEY_NUM2) {
                    option--;
                    if (option < 0) {
                        option = (byte) (modeItems.length - 1);
                    }
                }
                if (key == DOWN || key == KEY_NUM8) {
                    option++;
                    if (option > modeItems.length - 1) {
                        option = 0;
                    }
                }
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                }
                
                // An option outside 0 and 1 just marks the key as handled. Each case returns
                // early, skipping the busy = true at the end.
                if (key == FIRE || key == KEY_NUM5 || key == IsoRace.R_FUNCTION || key == KEY_POUND) {
                    switch (option) {
                        default:
                            busy = true;
                            return;
                            
                        case 1:
                            IsoRace.cfg_game_mode = 1;
                            this.setState(ST_CHOOSE_CAR);
                            busy = true;
                            return;
                        case 0:
                            IsoRace.cfg_game_mode = 0;
                            this.setState(ST_CHOOSE_CAR);
                            busy = true;
                            return;
                    }
                    
                    
                }
                break;
            case ST_CHOOSE_CAR:
                if (key == LEFT || key == KEY_NUM4) {
                    option--;
                    if (option < 0) {
                        option = 3;
                    }
                }
                if (key == RIGHT || key == KEY_NUM6) {
                    option++;
                    if (option > 3) {
                        option = 0;
                    }
                }
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_GAME_MODE);
                }
                if (key == FIRE || key == KEY_NUM5 || key == IsoRace.R_FUNCTION || key == KEY_POUND) {
                    IsoRace.selectedCar = option;
                    System.out.println("  selected Car = " + IsoRace.selectedCar);
                    
                    
                    // Championship starts straight from track 0 with the continue entry cleared.
                    // Single race goes to the track picker first.
                    if (IsoRace.cfg_game_mode == 1) {
                        
                        IsoRace.cfg_kontynuacja = false; // championship starts from the first track
                        IsoRace.championshipTrack = 0;
                        IsoRace.currentSelectedTrack = 0;
                        setState(ST_START_RACE2);
                        
                    } else if (IsoRace.cfg_game_mode == 0) {
                        this.setState(ST_CHOOSE_TRACK);
                    }
                }
                break;
            case ST_CHOOSE_TRACK:
                if (key == LEFT || key == KEY_NUM4) {
                    option--;
                    if (option < 0) {
                        // Wrapping follows GameData.tracks.length, and the layout is reloaded on
                        // every change so the preview matches option.
                        option = (byte) (GameData.tracks.length - 1);
                    }
                    
                    trackData = GameData.loadTrack(option);
                }
                if (key == RIGHT || key == KEY_NUM6) {
                    option++;
                    if (option > GameData.tracks.length - 1) {
                        option = 0;
                    }
                    trackData = GameData.loadTrack(option);
                }
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_GAME_MODE);
                }
                
                if (key == FIRE || key == KEY_NUM5 || key == IsoRace.R_FUNCTION || key == KEY_POUND) {
                    IsoRace.currentSelectedTrack = option;
                    IsoRace.cfg_kontynuacja = false;/*0 - fresh game*/
                    
                    this.setState(ST_START_RACE2);
                }
                break;
                
                
            case ST_QUIT:
                if (key == IsoRace.L_FUNCTION || key == KEY_STAR) {
                    this.setState(ST_MENU);
                }
                if (key == IsoRace.R_FUNCTION || key == KEY_POUND) {
                    
                    // Only the right soft key or pound quits; the fire key does nothing on this
                    // screen.
                    race.destroyApp(true);
                }
                
                break;
                
                
            case ST_INPUT_NAME:
                break;
        }
        
        busy = true;
    }

    /**
     * Clears the held-key state on release so the next press is processed fresh.
     */
    protected final void keyReleased(int keyCode) {
        gameAction = -999;
    }

    /**
     * Refreshes {@link #menuItems}, {@link #modeItems}, {@link #langItems} and
     * {@link #optionItems} from the active localisation.
     * <p>
     * Called whenever {@link IsoRace#cfg_lang} changes so the menu labels can be
     * reloaded from {@link IsoRace#getString(String)}.
     */
    private void loadMenuTexts() {
        
        menuItems[0] = (IsoRace.getString("m_continuation"));
        menuItems[1] = (IsoRace.getString("m_newgame"));
        menuItems[2] = (IsoRace.getString("m_settings"));
        menuItems[3] = (IsoRace.getString("m_help"));
        menuItems[4] = IsoRace.getString("m_lang");
        menuItems[5] = IsoRace.getString("m_scores");
        menuItems[6] = IsoRace.getString("m_about");
        menuItems[7] = IsoRace.getString("m_exit");
        modeItems[0] = IsoRace.getString("mode_single");
        modeItems[1] = IsoRace.getString("mode_chap");
        langItems[0] = IsoRace.getString("lang_en");
        langItems[1] = IsoRace.getString("lang_pl");
        langItems[2] = IsoRace.getString("lang_it");
        langItems[3] = IsoRace.getString("lang_sp");
        langItems[4] = IsoRace.getString("lang_fr");
        optionItems[0] = IsoRace.getString("op_music");
        optionItems[1] = IsoRace.getString("op_sound");
        optionItems[2] = IsoRace.getString("op_vibration");
    }
}
