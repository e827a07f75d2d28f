/*
 * Runs a menu-driven scoring game on a fixed 132x176 canvas. run() loops roughly every 75 ms and
 * calls updateState, which moves from loading the logo, through a splash screen, to normal play;
 * it then repaints and latches key edges into newKeys. In normal play, handleInput walks fixed
 * arrays of StringTable ids as menus, and each chosen action reads and updates one StatRecord in
 * stats, changes score through addPoints, and queues wrapped text that tick scrolls through a
 * two-line message bar. checkLevel turns score into a level and reloads the background, while
 * loadParams and saveParams keep the sound flag, score, level, start time and every stat in a
 * single record-store record. Nearly all state is static and is shared between the loop thread and
 * the key callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Класс игрового экрана
public final class GameScreen extends GameCanvas
                              implements Runnable, CommandListener {

    // Таймер отображения сообщения
    static int messageTimer = 0;

    // Шрифт интерфейса
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Fixed row height in pixels, taken over as rowHeight for menu rows, independent of the font's
     * real height.
     */
    static int lineHeight = 10;

    // Игровое состояние: в паузе или активно
    boolean paused;

    // Внутреннее состояние игры (заставка, загрузка, игра)
    private static int state;

    // Состояние клавиш: новая, отпущенная, текущая, предыдущая
    private static int newKeys,
                       releasedKeys,
                       keyState,
                       prevKeyState;

    // Таймер блокировки клавиш
    private static int keyLockTimer;

    /**
     * Конструктор, устанавливает полноэкранный режим
     */
    GameScreen() {
        // Passing false keeps keyPressed, keyRepeated and keyReleased callbacks coming, which is
        // the only way this class learns about keys.
        super(false);
        setFullScreenMode(true);
        paused = false;
        background = null;
        arrowImage = null;
    }

    /**
     * Обработчик события ухода в фон
     */
    protected final void hideNotify() {
        // The platform calls this when the canvas leaves the screen; pausing here stops sound and
        // freezes game updates until showNotify.
        pause();
    }

    /**
     * Обработчик события возврата в фокус игры
     */
    protected final void showNotify() {
        resume();
    }
    /**
     * Продолжить игру с места паузы
     */
    public final void resume() {
        // Only a real pause asks for a full redraw, so calling resume twice costs nothing extra.
        if(paused) {
            paused = false;
            needRepaint = true;
        }
        // Sound resumes only once loading has reached the splash screen, because the sounds are
        // prefetched and first started on that transition.
        if(SoundPlayer.isEnabled() && state>=STATE_SPLASH) SoundPlayer.resume();
    }

    /**
     * Поставить игру на паузу
     */
    public final void pause() {
        if (paused == false) {
            SoundPlayer.stop();
            paused = true;
        }
    }

    /**
     * Снять флаг перерисовки
     */
    public final void cancelRepaint() {
        needRepaint = false;
    }

    // Служебный флаг - нужно ли перерисовать экран
    static boolean needRepaint;

    // Показывается ли сейчас бегущее сообщение
    static boolean messageShowing;

    // menu stuff
    public static final int itemHeight=(4+TextRenderer.lineHeight(1));
    /**
     * Index of the first text-page line shown; scrollList pages it and opening help or about
     * resets it to 0.
     */
    static int scrollOffset=0;
    static int visibleItems = (128/itemHeight);
    /**
     * Wrap width in pixels for messages and text pages, matching the 124-pixel width of the
     * pattern bands.
     */
    static int textWidth=124;
    static Image arrowImage = null;


    // game variables
    static Image background = null;
    /**
     * Counts splash time up to the 3000 ms prompt; during play showText resets it to 0 and tick
     * adds time to it to decide when the message bar is done.
     */
    static int animTimer = 0;
    /**
     * ARGB pixel block filled with one value in the static block; fillPattern draws it with alpha
     * processing so it tints the background behind menus and pages.
     */
    static int[] pattern = new int[2112];
    private static String leftLabel=null; // label in the bottom left corner
    private static String rightLabel=null; // label in the bottom right corner
    /**
     * One record per action: index 0 tracks sessions through updateDay, and indexes 1 to 21 belong
     * to the action methods in menu order.
     */
    static StatRecord[] stats=new StatRecord[22]; // game statrecords
    static int day=1;
    static int score=0;
    static int level=0;
    /**
     * Saved and restored with the other params; updateDay derives the day counter from now minus
     * this value, and resetGame sets it afresh.
     */
    static long startTime=(new Date()).getTime(); // time when the game starts
    static long currentTime=(new Date()).getTime();
    static long elapsedTime=0; // milliseconds since the last record of stats[0]
    /**
     * Set by updateDay when the gap since the last session is long; actionSleep, actionMusic,
     * actionMovie and actionGarden read it, and only updateDay writes it, always to true.
     */
    static boolean lateDay=false;
    /**
     * actionGame and actionFriends set it; most other work and social actions clear it, and while
     * it is true actionWork and actionPlay give a fixed 20 points.
     */
    static boolean busy=false;
    /**
     * Counts work-menu choices since start-up or resetGame and is not saved; actionShop and
     * actionCook give a bonus when it is exactly 1.
     */
    static int visits=0;
    static Random random=new Random();

    /**
     * STATE_INIT waits until at least 100 ms have passed and more than three loop passes have run,
     * so the logo is painted before the slower loading starts.
     */
    private static int introTimer=0;
    private static int introFrames=0;

    // таблицы переходов меню
	// Описание пунктов главного меню
	static final int[] mainMenu = {8, 14, 20, 27, 33, 36};

	/**
	 * Not final because element 1 is switched between 40 and 41 to show the sound setting;
	 * handleInput treats both ids the same.
	 */
	static int[] optionsMenu = {33, 41, 34, 72, 37, 35};

	static final int[] newGameMenu = {38, 39};

	/**
	 * The action arrays map a cursor position to an action method through the matching switch in
	 * handleInput, so an id changed here needs the same change there.
	 */
	static final int[] dayActions = {9, 10, 11, 12, 13};

	static final int[] workActions = {15, 16, 17, 18, 19};

	static final int[] socialActions = {21, 22, 23, 24, 25, 26};

	static final int[] homeActions = {28, 29, 30, 31, 32};

	/**
	 * helpPage and aboutPage have equal contents but are separate arrays. The menu code tells
	 * the two text pages apart by reference (==), so they must never be merged into one array.
	 */
	static final int[] helpPage={-1};
	static final int[] aboutPage={-1};

   /**
    * Menu rows are spaced by lineHeight, while text pages use itemHeight.
    */
   final static int rowHeight=lineHeight;

    /**
     * Filled by wrapText when the help or about page is opened; the draw methods read them, so the
     * arrays must exist before the page is shown.
     */
    static String[] helpLines=null;
    static String[] aboutLines=null;
    /**
     * Null means the plain game screen with no menu; otherwise it is compared by reference against
     * the arrays above to know which menu is open.
     */
    static int[] currentMenu=null;
    static int menuIndex=0; // current menu index
    /**
     * Message lines waiting behind currentMessage and nextMessage, in arrival order.
     */
    static Vector messageQueue=new Vector(10,2);
    static String currentMessage=null; // messages to be displayed
    static String nextMessage=null;
    static boolean messageDone=false; // has this message been displayed all the way to the bottom yet?

    /**
     * Values for state; -1 is used besides these to stop the main loop.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_SPLASH = 1;
    public static final int STATE_NORMAL = 2;

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Every pattern pixel gets the same value, so drawRGB may start any band at offset 0.
        for (int i=0; i<pattern.length; i++) {
            pattern[i]=0x40B100FF;
        }
        // Creating every StatRecord here means stats entries are never null, even when loadParams
        // finds nothing to read.
        for(int i=0;i<stats.length;i++) stats[i]=new StatRecord();
	}

    /**
     * Переводит код клавиши в битовую маску
     */
    private int keyCodeToMask( int key ) {
        // Each listed key code gets its own bit and any other code gives 0, so unknown keys never
        // touch the masks. Digits '1' to '9' map to 256 up to 65536, '0' to 131072, '*' to 262144
        // and '#' to 524288; for example '5' (53) gives 4096, which is 0x1000, one of the select
        // bits in handleInput.
        switch (key) {
            case -62: return 8;
            case -61: return 4;
            case -60: return 2;
            case -59: return 1;
            case -26: return 128;
            case -10: return 64;
            case -4: return 16;
            case -1: return 32;
            case 35: return 524288;
            case 42: return 262144;
            case 48: return 131072;
            case 49: return 256;
            case 50: return 512;
            case 51: return 1024;
            case 52: return 2048;
            case 53: return 4096;
            case 54: return 8192;
            case 55: return 16384;
            case 56: return 32768;
            case 57: return 65536;
        }
        return 0;
    }

    /**
     * Обработчик нажатой клавиши. Игнорирует ее, пока
     * действует блокировка клавиш.
     *
     * @param key код клавиши
     */
    protected final void keyPressed(int key) {
        if (keyLockTimer > 0) return;
        // keyState is replaced rather than ORed, so only the most recently pressed key is held.
        keyState = keyCodeToMask(key);
        // повторное нажатие софт-клавиши сбрасывает состояние клавиш
        if( (keyState&(prevKeyState&0x30)) != 0 ) {
            newKeys = 0;
            prevKeyState = 0;
        }
    }

    /**
     * Обработчик длительно зажатой клавиши.
     *
     * @param key код клавиши.
     */
    protected final void keyRepeated(int key) {
        if (keyLockTimer > 0) return;
        // Repeats only refresh keyState; because prevKeyState already holds the bit, a held key
        // does not produce further newKeys.
        keyState = keyCodeToMask(key);
    }

    /**
     * Обработчик отпускания клавиши.
     */
    protected final void keyReleased(int key) {
        // If a frame has already latched the press, the bit is cleared at once; otherwise the
        // release is deferred through releasedKeys so the short press still appears in newKeys
        // once before keyState is cleared after that latch.
        if( (prevKeyState&keyCodeToMask(key))!=0 )
            keyState &= ~keyCodeToMask(key);    // клавиша была нажата в предыдущем кадре
        else
            releasedKeys|=keyCodeToMask(key);   // клавиша отпущена в том же кадре
    }

    /**
     * Главный цикл. Обновляет состояние через <code>updateState()</code>,
     * перерисовывает экран при необходимости и по выходу
     * сохраняет параметры и закрывает приложение.
     */
    public final void run() {
        state = STATE_INIT;
        long delta;
        long time = System.currentTimeMillis();
        long vibraTimer = 0;
        // The loop runs until the options menu's exit item sets state to -1.
        while (state != -1) {
            if (keyLockTimer > 0) --keyLockTimer;
            // delta spans from the start of the previous pass, including its sleep, so it is
            // normally about 75 ms.
            delta = System.currentTimeMillis() - time;
            time = System.currentTimeMillis();
            // time is still updated while paused, so resuming does not feed one large delta into
            // the timers.
            if (paused) { Thread.yield(); continue;}

            // Обновим текущее состояние объектов на канвасе
            updateState((int) delta);

            // During play, a scrolling message forces a repaint every pass so the text moves
            // smoothly.
            if (needRepaint ||
                    (state == STATE_NORMAL && messageShowing)) {
                // A full repaint clears messageShowing so drawTopBar redraws the whole background;
                // tick sets it again on the next pass.
                if (needRepaint) messageShowing=false;
                needRepaint = false;
                // serviceRepaints waits until paint has run, and paint latches the keys itself, so
                // the else branch latches only on passes without a paint and each pass latches
                // exactly once.
                repaint();
                serviceRepaints();
            } else {
                // Обновим пришедшие и отпущенные клавиши
                newKeys = (keyState & ~prevKeyState);
                prevKeyState = keyState;
                if ( releasedKeys != 0 )
                    keyState = 0;
                releasedKeys = 0;
            }
            Thread.yield();
            try {
                // Sleeps for what is left of 75 ms; a pass that took longer does not sleep at all.
                long sleepTime = System.currentTimeMillis() - time;
                if (sleepTime < 75) Thread.sleep(75 - sleepTime);
            } catch (Exception e) {
            }
        }
        // Reached only after state becomes -1; the current score and stats are written before the
        // app is destroyed.
        saveParams();
        Thread.yield();
        GMidlet.instance.destroyApp(true);
    }

    /**
     * Разбивает длинный текст на строки по заданной ширине.
     * @param text текст.
     * @param width ширина строки.
     * @param fontIndex стиль шрифта.
     * @return массив строк.
     */
     public static final String[] wrapText(final String text, int width, int fontIndex) {
        // Null text gives null. Otherwise it returns lines that each fit width pixels as measured
        // with TextRenderer for the given font index, breaking at the last space, at newlines, or
        // inside a word when no space exists.
        if (text==null) return null;
        // The starting capacity guesses the line count from the width of '0': with width 124 and a
        // 6-pixel '0', a line holds about 20 characters, so a 200-character text starts with room
        // for 10.
        Vector toReturn=new Vector(text.length()/(width/TextRenderer.charWidth('0', fontIndex)),10); // line
        int cpos=0, lpos=0, lword=0, lline=0;
        char tmpch;

        final char[] txt=text.toCharArray();
        final byte[] lc=new byte[txt.length];
        // A two-level cache keyed by the high and the low byte of each char, so each distinct
        // character is measured once; a cached 0 means not yet measured, and widths are stored as
        // bytes.
        final byte[][] l=new byte[256][];
        byte[] ll;

        // кэш ширины символов
        for (int ci=0;ci<txt.length;ci++) {
          final char ch=txt[ci];
          final int hi=ch>>8;
          final int lo=ch&0xff;
          if ((ll=l[hi])==null) l[hi]=ll=new byte[256];
          if (ll[lo]==0) ll[lo]=(byte) TextRenderer.charWidth(ch, fontIndex);
          lc[ci]=ll[lo];
        }

        // lpos is the start of the current line, lword the last space seen in it, and lline the
        // pixel width from lpos through cpos.
        while (cpos < txt.length) {
            tmpch=txt[cpos];

            // new line?
            if(tmpch=='\n') {
                toReturn.addElement(new String(txt, lpos, cpos-lpos));
                lpos=++cpos;
                lword=lpos;
                lline=0;
                continue;
            }

            // words over?
            if(tmpch==' ') lword=cpos;
            lline+=lc[cpos];

            // enough to word break
            if(lline>=width) {
              // word
              if(lword!=lpos) {
                toReturn.addElement(new String(txt, lpos, lword-lpos));
                lpos=lword=lword+1;
              } else {
                // With no space to break at, a closing punctuation mark that overflows stays on
                // the current line; cpos moves on while lline stays over width, so the cut falls
                // before the next character, unless that is also punctuation. The last character
                // of the text is never held back this way.
                if (cpos+1<txt.length) {
                    if(txt[cpos]=='.') {cpos++; continue;}
                    if(txt[cpos]==',') {cpos++; continue;}
                    if(txt[cpos]=='!') {cpos++; continue;}
                    if(txt[cpos]=='?') {cpos++; continue;}
                    if(txt[cpos]==')') {cpos++; continue;}
                    if(txt[cpos]==';') {cpos++; continue;}
                    if(txt[cpos]==':') {cpos++; continue;}
                }
                // Hard cut inside a word: the character at cpos starts the next line.
                toReturn.addElement(new String(txt, lpos, cpos-lpos));
                lword=lpos=cpos;

              }
              // lline is recomputed for the characters carried over to the new line, from lpos
              // through cpos, so the next overflow test counts them.
              lline=0;
              for (int i=lpos;i<=cpos;i++) lline+=lc[i];
            }
            cpos++;
        } // while

        // last part
        if(lpos<text.length()) toReturn.addElement(new String(txt, lpos, txt.length-lpos));

        // return part
        final String[] tmpa=new String[toReturn.size()];
        for(int i=0;i<tmpa.length;++i) tmpa[i]=(String) toReturn.elementAt(i);
        toReturn.removeAllElements();
        return tmpa;
    }

    /**
     * Обновляет состояние клавиш и, если не пауза,
     * рисует текущее состояние игры.
     *
     * @param g канва.
     */
    public final void paint(Graphics g) {
        // Обновим пришедшие и отпущенные клавиши
        newKeys = (keyState & ~prevKeyState);
        prevKeyState = keyState;

        // Drawing assumes a fixed 132x176 screen; every draw method resets to this clip when it
        // finishes.
        g.setClip(0, 0, 132, 176);
        g.clipRect(0, 0, 132, 176);

        if (!paused)
            drawState(g);

        // A release seen before this latch clears the held key now that its press has been
        // reported once.
        if ( releasedKeys != 0 )
            keyState = 0;
        releasedKeys = 0;
   }

    /**
     *Обработчик состояний игры
     */
    private final void updateState(int dtime) {
        // Each pass starts with no repaint request; the branches below set it when something
        // changed.
        needRepaint=false;
        switch (state) {
        // Загрузка стартового изображения
        case STATE_INIT:
            // The first INIT pass only loads the arrow and logo images and starts the 100 ms
            // timer.
            if (background == null) {
            	arrowImage = loadImage("updown");
            	background = loadImage("g0");
                introTimer=100;
                needRepaint=true;
                return;
            }
            introTimer-=dtime;
            if (++introFrames>3 && introTimer<=0) {
                state = STATE_SPLASH;
                needRepaint=true;
                // loadParams runs updateDay, which queues welcome or score messages that scroll
                // once normal play starts.
                loadParams();
                SoundPlayer.prefetchAll();
                SoundPlayer.play(0);
                // The options label id is set to match the sound flag that loadParams has just
                // restored.
                if(SoundPlayer.isEnabled()) optionsMenu[1]=41;
                else optionsMenu[1]=40;
                return;
            }
            break;
        case STATE_SPLASH:
            if (background!=null) {
                animTimer += dtime;
            } else {
                // If the logo failed to load, a fixed 75 ms per pass is counted instead of real
                // time.
                animTimer += 75;
            }

            // После трех секунд ждем нажатия любой клавиши
            if (animTimer > 3000) {
                needRepaint=true;
                ++introFrames;
                if (newKeys != 0) {
                    // Старт игры
                    background=null;
                    System.gc();
                    setLevel(level);
                    state = STATE_NORMAL;
                    animTimer=0;
                    // strings[1] goes to the right soft key and strings[36] to the left, the
                    // argument order that setSoftLabels expects.
                    setSoftLabels(StringTable.strings[1], StringTable.strings[36]);
                    needRepaint=true;
                    return;
                }
            }
            break;

        case STATE_NORMAL:
            // handle input
            handleInput();
            // timer stuff (message display)
            tick(dtime);
            break;
        }
	}

    /**
     * Листает текст по страницам
     * @param itemList строки текста
     */
    static final void scrollList(String[] itemList) {
    	// Pages by visibleItems rows. With 25 lines and 8 visible, offsets go 0, 8, 16, 24 and
    	// stop, since 24+8 reaches 25; the last page may hold a single line. Lists that fit on one
    	// page are left alone.
    	if (scrollOffset==0 && scrollOffset+visibleItems>=itemList.length) return; //lists that fit

    	// 0x201 and 0x8002 are the same up and down bits that handleInput tests.
    	if ((newKeys & 0x201) != 0) {
    		scrollOffset-=visibleItems;
    		if (scrollOffset<0) scrollOffset=0;
    		needRepaint = true;
    	}
    	if ((newKeys & 0x8002) != 0) {
    		if (scrollOffset+visibleItems<itemList.length) scrollOffset+=visibleItems;
    		needRepaint = true;
    	}
    }

    /**
     * Рисует экран текущего состояния и подписи софт-клавиш
     */
    private final void drawState(Graphics g) {
        if (g == null) return;

        switch (state) {
        // Стартовый логотип
        case STATE_INIT:
            g.setColor(0xffffff);
            g.fillRect(0, 0, 132, 176);
        	// The logo is centered on the screen at 66,88.
        	if (background!=null) g.drawImage(background, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
        break;
        case STATE_SPLASH:
            if (background != null)
            	g.drawImage(background, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
            // The key prompt appears at the bottom center only after the same 3000 ms that
            // updateState waits before accepting keys.
            if(animTimer>3000){
                TextRenderer tr=new TextRenderer(StringTable.strings[0], 2);
                tr.draw(g,66,175,Graphics.BOTTOM | Graphics.HCENTER);
                tr.clear();
            }
        	break;
        	// Вывод главного игрового экрана
        case STATE_NORMAL:
            drawMenu(g);
        	break;
        }

		// Вывод подписей софт-клавиш
		drawSoftLabels(g);
    }


	public static final void setSoftLabels(String rightText, String leftText) {
        // The first argument is the right soft key's label, drawn at the bottom right; the second
        // is the left soft key's, drawn at the bottom left.
        leftLabel=leftText;
        rightLabel=rightText;
        needRepaint=true;
    }

	/**
	 * Выводит подписи софт-клавиш в нижних углах экрана.
	 * @param g канва.
	 */
    public final void drawSoftLabels(Graphics g) {
            // A null label is skipped, which is how one side of the soft keys is hidden.
            if (leftLabel!=null) {
                TextRenderer tr=new TextRenderer(leftLabel,2);
                tr.draw(g,1,175,Graphics.BOTTOM|Graphics.LEFT);
                tr.clear();
            }
            if (rightLabel!=null) {
                TextRenderer tr=new TextRenderer(rightLabel,2);
                tr.draw(g,131,175,Graphics.BOTTOM | Graphics.RIGHT);
                tr.clear();
            }
    }

    /**
     * Загружает параметры игрока и уровня
     */
	private final static void loadParams() {
        System.out.println("loadParams");
        try {
            // The store is created if missing; only record 1 is ever read.
            RecordStore rs=RecordStore.openRecordStore("mygirla",true);
            if(rs.getNumRecords()>0){
            	DataInputStream dis=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            	// The store is closed as soon as the bytes are copied out; parsing works on that
            	// copy.
            	rs.closeRecordStore();
            			// Fields are read in exactly the order saveParams writes them: sound flag,
            			// score, level, start time, then each StatRecord by index.
            			if (dis.readBoolean()) SoundPlayer.enable();
            			else SoundPlayer.disable();

            	score=dis.readInt();
            	level=dis.readInt();
            	startTime=dis.readLong();

                	for(int i=0;i<stats.length;i++)
                		stats[i].load(dis);
            		dis.close();
            	}
           	else rs.closeRecordStore();
        	// Runs whether or not a record existed; on a first run stats[0].count is 0, so
        	// updateDay shows the welcome and zeroes score and level, and saveParams then stores
        	// the updated session stat at once.
        	updateDay();
           	saveParams();
        } catch (Exception e) {
            System.out.println("E:loadParams" + e.getMessage());
        }


	}

    /**
     * Сохраняет параметры игры, игрока
     */
	public final static void saveParams() {
        System.out.println("saveParams");
       	// The whole state is serialized before the store is touched, so a failure while writing
       	// fields leaves the stored record as it was.
       	ByteArrayOutputStream bos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bos);
		try{
    	dos.writeBoolean(SoundPlayer.isEnabled());
        dos.writeInt(score);
        dos.writeInt(level);
        dos.writeLong(startTime);
        for (int i=0;i<stats.length;i++)
        	stats[i].save(dos);
        	byte[] data = bos.toByteArray();
        	dos.close();
        		try{
        			// Deleting first means openRecordStore creates an empty store, whose first
        			// added record gets id 1, the id loadParams reads; setRecord is used only if
        			// the delete failed and the old record remains.
        			RecordStore.deleteRecordStore("mygirla");
        		}catch(Exception e){}
        			RecordStore rs=RecordStore.openRecordStore("mygirla",true);
        			if(rs!=null){
        				if(rs.getNumRecords()>0) rs.setRecord(1,data,0,data.length);
        				else rs.addRecord(data,0,data.length);
        				rs.closeRecordStore();
        				}


      }catch(Exception e){
		            System.out.println("E:saveParams" + e.getMessage());
	}
	}

    /**
     *  Загружает графику. В случае ошибки возвращает null
     */
	public final static Image loadImage(String name) {
    	Image i=null;
		try {
    		// The leading slash makes the name a resource path at the root of the application's
    		// JAR.
    		i=Image.createImage("/"+name);
    	} catch (Exception e) {
        	System.out.println("ERR loadImage:"+name+"|"+e.getMessage());
        }
        // Returns null on failure; callers check background for null before drawing it.
        return i;
    }

    public final void commandAction(Command c, Displayable d) {
	}

    static final void addPoints(String message,int points) { // add some points, score never goes below zero
        // Example: score 3 and points -5 give score -2, so points becomes -5+2 = -3 and score 0,
        // and the message reports -3 as the change actually applied.
        score+=points;
        if (score<0){
            points-=score;
            score=0;
        }
        showText(message);
    	// The points line is queued after the message text, so it scrolls in after it.
    	if (points!=0){
    		showText("очки: "+(points>0?"+":"")+points);
    	}

    }

    static final void queueMessage(String message) {
        // Lines fill currentMessage, then nextMessage, then the vector; once anything is waiting,
        // new lines go to the vector so the order stays first in, first out.
        if ((nextMessage==null) && (messageQueue.isEmpty())) {
            if (currentMessage==null) {
                currentMessage=message;
                // A new current line gets a full two-second slot before tick moves the lines on.
                messageTimer=0;
            } else {
                nextMessage=message;
            }
        } else {
            messageQueue.addElement(message);
        }
    }

    static final void showText(String text) {
        // Clearing messageDone and animTimer keeps the message bar drawn until tick sees both
        // slots empty.
        messageDone=false;
        animTimer=0;
        String[] entries=wrapText(text,textWidth, 1);
        for (int i=0; i<entries.length; i++) queueMessage(entries[i]);
    }

    static final void showMessage(int id) {
        // id must be a valid StringTable index; the text is wrapped and queued like any other.
        showText(StringTable.strings[id]);
    }

    static final void addPointsMessage(int id, int points) {
        addPoints(StringTable.strings[id], points);
    }

    final int indexOf(int[] ia,int i) { // returns 0 if not found
    	if(ia!=null)
        for(int j=0;j<ia.length;j++) if(ia[j]==i) return j;
        // Returning 0 rather than -1 means a missing id puts the cursor on the first item.
        return 0;
    }

    static final void updateDay() { // set up the day variable and any related stuff
        // The elapsed gap is read as a date: the DATE field of the epoch plus elapsedTime, in the
        // device's default time zone, is 1 plus the whole days for gaps under a month. Four days
        // give DATE 5, which is over 3.
        currentTime=(new Date()).getTime();
        elapsedTime=currentTime-stats[0].lastTime;
        Calendar te=Calendar.getInstance();
        te.setTime(new Date(elapsedTime));
        // A record with no sessions means a first visit or a reset: welcome message and a fresh
        // score and level.
        if (stats[0].count==0) { // the first visit
            showMessage(44);
            score=0;
            level=0;
        } else if (stats[0].recent>4) {
            addPointsMessage(45,-5);
        } else if (te.get(Calendar.DATE)>3) {
            addPointsMessage(46,-5);
            lateDay=true;
        } else {
            // A normal return earns 5 points, plus 2 when the gap is shorter than the interval
            // stored in stats[0].
            int bonus=5;
            if (elapsedTime<stats[0].interval) bonus+=2;
            addPointsMessage(47,bonus);
        }

        Calendar ce=Calendar.getInstance();
        // Days since start are also read as a calendar date: within the first month day equals
        // DATE, so 9 days elapsed give January 10 and day 10; from the second month it is DATE
        // plus 30, so 40 days give February 10 and day 40.
        ce.setTime(new Date(currentTime-startTime));
        if(ce.get(Calendar.MONTH)==0){
            day=ce.get(Calendar.DATE);
        }else{
            day=ce.get(Calendar.DATE)+30;
        }
        // The update comes after all the checks above, which need the previous session's lastTime
        // and recent values.
        stats[0].update();
    }

    final void showSelectLabel() {
        // Select is shown on the right soft key only; the left side is cleared.
        setSoftLabels(StringTable.strings[4],null);
    }

    final void showBackLabel() {
        // Back is shown on the left soft key only; text pages use this because they have nothing
        // to select.
        setSoftLabels(null, StringTable.strings[5]);
    }

    final void showBothLabels() {
        setSoftLabels(StringTable.strings[4],StringTable.strings[5]);
    }

    final void resetLabels() {
        setSoftLabels(StringTable.strings[1],StringTable.strings[36]);
    }

    /**
     * At most one key group is handled per pass, in the order back, select, up, down, then '*' or
     * '#'.
     */
    final void handleInput() {
        boolean pressed=false;
        // Level changes, with their messages and sounds, happen only while no menu is open.
        if (currentMenu==null) checkLevel();
        // клавиша возврата
        if ((newKeys & 0x20) != 0) {
            pressed=true;
            if (currentMenu==null) {
                currentMenu=optionsMenu;
                menuIndex=0;
            } else {
                if (currentMenu==dayActions) {
                    menuIndex=indexOf(mainMenu, 8);
                    currentMenu=mainMenu;
                    showSelectLabel();
                } else if (currentMenu==workActions) {
                    menuIndex=indexOf(mainMenu, 14);
                    currentMenu=mainMenu;
                    showSelectLabel();
                } else if (currentMenu==socialActions) {
                    menuIndex=indexOf(mainMenu, 20);
                    currentMenu=mainMenu;
                    showSelectLabel();
                } else if (currentMenu==homeActions) {
                    menuIndex=indexOf(mainMenu, 27);
                    currentMenu=mainMenu;
                    showSelectLabel();
                } else if (currentMenu==optionsMenu) {
                    menuIndex=indexOf(mainMenu, 36);
                    currentMenu=mainMenu;
                    showSelectLabel();
                } else if (currentMenu==newGameMenu) {
                    menuIndex=indexOf(optionsMenu, 37);
                    currentMenu=optionsMenu;
                    showBothLabels();
                } else if (currentMenu==helpPage) {
                    menuIndex=0;
                    currentMenu=null;
                    resetLabels();
                } else if (currentMenu==aboutPage) {
                    menuIndex=0;
                    currentMenu=null;
                    resetLabels();
                }
            }
        }
        // выбор пункта меню
        else if ((newKeys & 0x1090)!=0) {
            pressed=true;
            // The first select on the plain screen opens the main menu at its top item.
            if (currentMenu==null) {
                currentMenu=mainMenu;
                showSelectLabel();
                menuIndex=0;
            } else {
                 if (currentMenu==mainMenu) {
                        // The switch is on the string id under the cursor, not on the cursor
                        // position, so reordering an array keeps each item's behaviour.
                        switch (currentMenu[menuIndex]) {
                        case 8:
                            currentMenu=dayActions;
                            showBothLabels();
                            break;
                        case 14:
                            currentMenu=workActions;
                            showBothLabels();
                            break;
                        case 20:
                            currentMenu=socialActions;
                            showBothLabels();
                            break;
                        case 27:
                            currentMenu=homeActions;
                            showBothLabels();
                            break;
                        case 33:
                            currentMenu=null;
                            resetLabels();
                            break;
                        case 36:
                            currentMenu=optionsMenu;
                            showBothLabels();
                            break;
                        }
                        // The cursor goes back to the top for every choice here, including closing
                        // the menu with id 33.
                        menuIndex=0;
                } else if (currentMenu==optionsMenu) {
                        switch (currentMenu[menuIndex]) {
                        case 35:
                            currentMenu=null;
                            resetLabels();
							// Sound is released before state becomes -1, so the loop exits, saves
							// and destroys the app.
							SoundPlayer.release();
							state=-1;
							break;
                        case 33:
                            currentMenu=null;
                            resetLabels();
                            break;
                        case 34:
                            currentMenu=helpPage;
                            showBackLabel();
                            scrollOffset=0;
							// Help text is wrapped each time the page opens, starting from its
							// first line.
							helpLines=wrapText(StringTable.strings[71],textWidth,1);
                            break;
                        case 72:
                            currentMenu=aboutPage;
                            showBackLabel();
                            scrollOffset=0;
							aboutLines=wrapText(StringTable.strings[73],textWidth,1);
                            // infoText is appended to the second wrapped line, so the about text
                            // must wrap to at least two lines.
                            aboutLines[1]+=GMidlet.infoText;
							break;
                        case 40:
                        case 41:
                            currentMenu=null;
                            resetLabels();
                            // The flag is flipped first and the label id then set from the new
                            // value, which keeps the label in step even if enable or disable had
                            // no effect; the choice is saved at once.
                            if(SoundPlayer.isEnabled()){
                            	SoundPlayer.disable();
                            } else {
                            	SoundPlayer.enable();
                            }
                            if(SoundPlayer.isEnabled()){
                            	optionsMenu[1]=41;
                            } else {
                            	optionsMenu[1]=40;
                            }
                            saveParams();
                            break;
                        case 37:
                            currentMenu=newGameMenu;
                            showBothLabels();
                            break;
                        }
                        menuIndex=0;
                } else if (currentMenu==dayActions) {
                    switch (currentMenu[menuIndex]) {
                    case 9:
                        actionEat();
                        break;
                    case 10:
                        actionRead();
                        break;
                    case 11:
                        actionExercise();
                        break;
                    case 12:
                        actionShop();
                        break;
                    case 13:
                        actionClean();
                        break;
                    }
                    // After any action the menu closes and the default labels return, so the
                    // result message scrolls over the plain game screen.
                    resetLabels();
                    currentMenu=null;
                    menuIndex=0;
                } else if (currentMenu==workActions) {
                    switch (currentMenu[menuIndex]) {
                    case 15:
                        actionWork();
                        break;
                    case 16:
                        actionPlay();
                        break;
                    case 17:
                        actionCall();
                        break;
                    case 18:
                        actionDate();
                        break;
                    case 19:
                        actionStudy();
                        break;
                    }
                    // Counted after the action runs, so a work action sees the number of earlier
                    // work choices and a later shop or cook choice sees this one.
                    visits++;
                    resetLabels();
                    currentMenu=null;
                    menuIndex=0;
                } else if (currentMenu==socialActions) {
                    switch (currentMenu[menuIndex]) {
                    case 21:
                        actionCook();
                        break;
                    case 22:
                        actionGame();
                        break;
                    case 23:
                        actionFriends();
                        break;
                    case 24:
                        actionSleep();
                        break;
                    case 25:
                        actionPhone();
                        break;
                    case 26:
                        actionWalk();
                        break;
                    }
                    resetLabels();
                    currentMenu=null;
                    menuIndex=0;
                }else if (currentMenu==homeActions) {
                    switch (currentMenu[menuIndex]) {
                    case 28:
                        actionMusic();
                        break;
                    case 29:
                        actionMovie();
                        break;
                    case 30:
                        actionGarden();
                        break;
                    case 31:
                        actionCare();
                        break;
                    case 32:
                        actionRest();
                        break;
                    }
                    resetLabels();
                    currentMenu=null;
                    menuIndex=0;
                } else if (currentMenu==newGameMenu) {
                    switch (currentMenu[menuIndex]) {
                    case 38:
                        // Only id 38 resets the game; any other choice just closes the menu.
                        resetGame();
                        break;
                    }
                    resetLabels();
                    currentMenu=null;
                    menuIndex=0;
                }
            }
        }
        // вверх
        else if ((newKeys & 0x201)!=0) {
            pressed=true;
            // The cursor wraps from the top to the last item; on text pages, whose arrays hold one
            // element, it stays at 0 while scrollList pages the text.
            if (currentMenu!=null) {
                if (--menuIndex<0)
                    menuIndex=currentMenu.length-1;
                needRepaint=true;
            }
                if (currentMenu==helpPage) {
                    scrollList(helpLines);
                }
                if (currentMenu==aboutPage) {
                    scrollList(aboutLines);
                }
        }
        // вниз
        else if ((newKeys & 0x8002)!=0) {
            pressed=true;
            if (currentMenu!=null) {
                // Moving past the last item wraps the cursor to the first.
                if (++menuIndex>=currentMenu.length)
                    menuIndex=0;
                needRepaint=true;
            }
                if (currentMenu==helpPage) {
                    scrollList(helpLines);
                }
                if (currentMenu==aboutPage) {
                    scrollList(aboutLines);
                }
        }
        // '*' и '#' только перерисовывают экран
        else if ((newKeys & 0x40000)!=0 || (newKeys & 0x80000)!=0) {
            pressed=true;
        }
        if (pressed) {
            // Any handled key asks for a redraw, even when it changed nothing.
            needRepaint=true;
        }

    }

    final void fillPattern(Graphics g, int top, int height) {
        int sc,est;
        est=top+height;
        sc=top;
        int x;
        // The pattern is drawn in bands of up to 16 rows, 124 pixels wide at x 4. pattern needs at
        // least 124*16 = 1984 entries; it holds 2112.
        while (sc<est) {
            // x is the band height: full 16-row bands, then a shorter one for the rest, so top 20
            // and height 40 draw bands of 16, 16 and 8 rows.
            if ((est-sc)>16) x=16;
            else x=est-sc;
            // processAlpha true blends the pattern over what is already drawn instead of replacing
            // it.
            g.drawRGB(pattern, 0, 124, 4, sc, 124, x, true);
            sc+=16;
        }
    }

    final void drawMenu(Graphics g) {
        TextRenderer tr;
        int i;
        int dwhere;
        if (currentMenu!=null) {
            if (background!=null) {
                // Menus draw over the level background and status bar, which are drawn only once a
                // level image has loaded.
                drawTopBar(g);
                drawStatusBar(g);
            }
            if (!messageShowing) { // the menu is not drawn while a message scrolls
                // A menu is as tall as its rows at rowHeight each.
                int currentSize=currentMenu.length*rowHeight;
                if ((currentMenu==helpPage) || (currentMenu==aboutPage)) {
                    if (currentMenu==aboutPage) {
                        drawAboutPage(g);
                        drawStatusBar(g);
                    } else {
                        drawHelpPage(g);
                        drawStatusBar(g);
                    }
                } else {
                    // The menu is centered in the 144 pixels above the message bar; 6 items at 10
                    // pixels give 60, so it starts at y 42.
                    dwhere=(144-currentSize)>>1;
                    fillPattern(g, dwhere, currentSize);
                    int y=dwhere;
                    for (i=0; i<currentMenu.length; i++) {
                        // The selected row is drawn with font 0 and the others with font 1;
                        // drawing the translucent pattern again inside a clip of just this row
                        // deepens the tint behind the selected item.
                        if (i==menuIndex) {
                            tr=new TextRenderer(StringTable.strings[currentMenu[i]], 0);
                            g.setClip(2,y,128,rowHeight);
                            fillPattern(g, dwhere, currentSize);
                            fillPattern(g, dwhere, currentSize);
                            g.setClip(0, 0, 132, 176);
                        } else {
                            tr=new TextRenderer(StringTable.strings[currentMenu[i]], 1);
                        }
                        // Each label is centered at x 66, one pixel below the top of its row.
                        tr.draw(g,66,y+1,Graphics.TOP|Graphics.HCENTER);
                        tr.clear();
                        y+=rowHeight;
                    }
                }
            }
        } else if (background!=null) {
            // Without a menu only the background, message bar and status bar are shown.
            drawTopBar(g);
            drawStatusBar(g);
        }


    }


    final void resetGame() {
        visits = 0;
        score = 0;
        day=1;
        level=0;
        // Every stat is reset, so the updateDay call below sees a first visit, shows the welcome
        // message and zeroes score and level again.
        for(int i=0;i<stats.length;i++) stats[i].reset();
        startTime=(new Date()).getTime();

        currentTime=(new Date()).getTime();
        updateDay();
    	saveParams();
    	// setLevel(0) reloads the first level's background after the reset has been saved.
    	setLevel(0);
    }


	/**
	 * Each action follows one pattern: the branch is chosen from its own StatRecord's count,
	 * recent and repeats values (and sometimes level, busy or lateDay), it queues a message with
	 * an optional point change, and update() runs last so the next call sees this use.
	 */
	final void actionEat() {
	    if (stats[1].count==0) {
	        addPointsMessage(74, 10);
	    } else if (stats[1].recent<=1) {
	        addPointsMessage(75, 5);
	    } else if (stats[1].recent==2) {
	        showMessage(76);
	    } else if (stats[1].recent==3) {
	        addPointsMessage(77, -5);
	    } else {
	        addPointsMessage(78, -20);
	    }
		stats[1].update();
	}

	final void actionRead() {
	    if ((stats[2].recent==0) && (stats[2].count<3)) {
	        // The remainder keeps the sign of nextInt, so abs is needed; the result is 0 or 1 with
	        // even odds.
	        if (Math.abs(random.nextInt()%2)==1) {
	            addPointsMessage(79, 10);
	        } else {
	            addPointsMessage(80, 5);
	        }
	    } else if (stats[2].repeats==0) {
	        if (stats[2].recent<2) {
	            addPointsMessage(80, 5);
	        } else {
	            showMessage(83);
	        }
	    } else {
	        // sp is 0 to 4: 2 or 3 cost 10 points (two in five), 4 costs 5, and 0 or 1 only show a
	        // message.
	        int sp=Math.abs(random.nextInt()%5);
	        if ((sp==2) || (sp==3)) {
	            addPointsMessage(82, -10);
	        } else if (sp==4) {
	            addPointsMessage(83, -5);
	        } else {
	            showMessage(81);
	        }

	    }
		stats[2].update();
	}

	final void actionExercise() {
	    if (level<3) {
	        // The penalty shrinks with level: level 0 gives -30, level 1 gives -20, level 2 gives
	        // -10.
	        addPointsMessage(88, -30+level*10);
	    } else if (level<4) {
	        if (stats[3].repeats==0) {
	            showMessage(86);
	        } else {
	            addPointsMessage(87, -5);
	        }
	    } else {
	        if (stats[3].repeats==0) {
	            if (stats[3].recent==0) {
	                addPointsMessage(84,20);
	            } else {
	                addPointsMessage(85,5);
	            }
	        } else {
	            addPointsMessage(87, -5);
	        }
	    }
		stats[3].update();
	}

	final void actionShop() {
	    // The best result needs exactly one earlier work choice this run, no recent shopping and
	    // fewer than two uses in all.
	    if ((visits==1) && (stats[4].recent==0) && (stats[4].count<2)) {
	        addPointsMessage(89, 10);
	    } else if (stats[4].recent==0) {
	        addPointsMessage(90, 5);
	    } else if (stats[4].count<5) {
	        addPointsMessage(92, -10);
	    } else {
	        addPointsMessage(93, -10);
	    }
	    stats[4].update();
	}

	final void actionClean() {
	    if (level<3) {
	        if (stats[5].recent==0) {
	            if (stats[5].count<1) {
	                addPointsMessage(94, 10);
	            } else {
	                addPointsMessage(94, 5);
	            }
	        } else {
	            addPointsMessage(97, -10);
	        }
	    } else {
	        if (stats[5].recent==0) {
	            showMessage(96);
	        } else {
	            addPointsMessage(98, -20);
	        }
	    }
	    stats[5].update();
	}

	final void actionWork() {
	    if (busy) {
	        // While busy, work always pays 20 regardless of its own stats.
	        addPointsMessage(48, 20);
	    } else if (stats[6].repeats>2) {
	        addPointsMessage(103, -15);
	    } else if (stats[6].recent>6) {
	        addPointsMessage(103, -15);
	    } else {
	        // sp 0 to 5 (six in ten) gives 10 points; 6 to 9 only show message 101.
	        int sp=Math.abs(random.nextInt()%10);
	        if (sp<=5) {
	            addPointsMessage(100, 10);
	        } else {
	            showMessage(101);
	        }
	    }
	    stats[6].update();
	}
	final void actionPlay() {
	    if (level>=1) {
	        if (busy) {
	            addPointsMessage(48, 20);
	        } else if (stats[7].repeats>6) {
	            addPointsMessage(108, -15);
	        } else {
	            // sp 0 to 5 gives +10 (six in ten), 6 or 7 gives -5, and 8 or 9 only show a
	            // message.
	            int sp=Math.abs(random.nextInt()%10);
	            if (sp<=5) {
	                addPointsMessage(105, 10);
	            } else if (sp<=7) {
	                addPointsMessage(107, -5);
	            } else {
	                showMessage(106);
	            }
	        }
	    } else {
	        addPointsMessage(107, -5);
	    }
		stats[7].update();
	}

	final void actionCall() {
	    busy=false;
	    Calendar te=Calendar.getInstance();
	    // The gap since the last call is read as a calendar date like in updateDay; DATE below 3
	    // means less than about two days have passed.
	    te.setTime(new Date(currentTime-stats[8].lastTime));
	    // The exact counts 1, 2 and 3 are checked before the time gap, so the second, third and
	    // fourth calls always take those branches.
	    if (stats[8].count==1) {
	        addPointsMessage(113, -10);
	    } else if (stats[8].count==2) {
	        addPointsMessage(112, -5);
	    } else if (stats[8].count==3) {
	        addPointsMessage(109, 20);
	    } else if (te.get(Calendar.DATE)<3) {
	        addPointsMessage(53, -5);
	    } else {
	        if (stats[8].recent==0) {
	            addPointsMessage(110, 5);
	        } else {
	            addPointsMessage(112, -5);
	        }
	    }
		stats[8].update();
	}
	final void actionDate() {
	    busy=false;
	    // A date needs level 1 or higher for the bonus; more than 5 recent dates cost 30 points.
	    if ((stats[9].recent==0) && (level>=1)) {
	        addPointsMessage(114, 15);
	    } else if (stats[9].recent>5) {
	        addPointsMessage(118, -30);
	    } else {
	        int sp=Math.abs(random.nextInt()%10);
	        // Only 7, 8 or 9 (three in ten) give points; the rest show message 116.
	        if (sp>6) {
	            addPointsMessage(115, 5);
	        } else {
	            showMessage(116);
	        }
	    }
		stats[9].update();
	}
	final void actionStudy() {
	    if (level<1) {
	        addPointsMessage(123, -10);
	    } else if (stats[10].count==0) {
	        addPointsMessage(119, 10);
	    } else if (stats[10].recent==0) {
	        addPointsMessage(120, 5);
	    } else if (stats[10].recent<=2) {
	        showMessage(121);
	    } else {
	        showMessage(122);
	    }
		stats[10].update();
	}

	final void actionCook() {
	    if ((visits==1) && (stats[11].recent==0)) {
	        addPointsMessage(124, 10);
	    } else if (stats[11].recent==0) {
	        addPointsMessage(125, 5);
	    } else if (stats[11].repeats==0) {
	        addPointsMessage(126, 5);
	    } else {
	    	// lp is 0 to 4; 3 picks message 128 and any other value message 127, both costing 20
	    	// points.
	    	int lp=Math.abs(random.nextInt()%5);
	        if (lp==3) {
	            addPointsMessage(128, -20);
	        } else {
	            addPointsMessage(127, -20);
	        }
	    }
	    	stats[11].update();
	    }
	final void actionGame() {
	    // busy is set before any branch, so even a penalized game makes the next work or play
	    // action pay 20.
	    busy=true;
	    if (level<1) {
	        addPointsMessage(133, -40);
	    } else if (stats[12].count>5) {
	        addPointsMessage(57, -10);
	    } else if (level==1) {
	        addPointsMessage(129, 30);
	    } else {
	        // dp runs from 1 to 10: 7 to 10 pick message 130, 4 to 6 message 132, 1 to 3 message
	        // 131, all worth 15.
	        int dp=Math.abs(random.nextInt()%10)+1;
	        if (dp>6) {
	            addPointsMessage(130, 15);
	        } else if (dp>3) {
	            addPointsMessage(132, 15);
	        } else {
	            addPointsMessage(131, 15);
	        }
	    }
	    stats[12].update();
	}
	final void actionFriends() {
	    busy=true;
	    if (level<1) {
	        addPointsMessage(138, -40);
	        // These early returns skip stats[13].update, so choices refused at a low level do not
	        // count as uses.
	        return;
	    }
	    if (level<3) {
	        addPointsMessage(137, -30);
	        return;
	    }
	    if (stats[13].count<2) {
	        addPointsMessage(134, 20);
	    } else if (stats[13].count<3) {
	        addPointsMessage(135, 10);
	    } else if (stats[13].count<4) {
	        showMessage(136);
	    } else {
	    	addPointsMessage(137, -35);
	    }
	    stats[13].update();
	}
	final void actionSleep() {
	    busy=false;
	    Calendar te=Calendar.getInstance();
	    te.setTime(new Date(currentTime-stats[14].lastTime));
	    // Sleeping again within about six days of the last sleep is penalized, more when recent is
	    // 0.
	    if ((stats[14].count>0) && (te.get(Calendar.DATE)<7)) {
	        if (stats[14].recent>0) {
	            addPointsMessage(142, -10);
	        } else {
	            addPointsMessage(143, -20);
	        }
	    } else {
	        if (lateDay) {
	            addPointsMessage(139, 20);
	        } else if (level==1){
	            addPointsMessage(140, 15);
	        } else {
	            showMessage(141);
			}
		}
	    stats[14].update();
	}
	final void actionPhone() {
	    busy=false;
	    // The branch order matters: more than 10 uses always costs 10 points before any recent-use
	    // check applies.
	    if (stats[15].count>10) {
	        addPointsMessage(148, -10);
	    } else if (stats[15].recent>2) {
	        addPointsMessage(147, -5);
	    } else if (stats[15].count==0) {
	        addPointsMessage(144, 15);
	    } else if (stats[15].recent<2) {
	        addPointsMessage(145, 5);
	    } else {
	        addPointsMessage(147, 5);
	    }
	    stats[15].update();
	}
	final void actionWalk() {
	    busy=false;
	    // Repeats are checked before recent uses, and the level-0 bonus applies only when neither
	    // is too high.
	    if (stats[16].repeats>1) {
	        addPointsMessage(153, -25);
	    } else if (stats[16].recent>1) {
	        addPointsMessage(152, -25);
	    } else if (level==0) {
	        addPointsMessage(149, 20);
	    }  else if (stats[16].recent==0) {
	        addPointsMessage(150, 5);
	    } else {
	        showMessage(151);
	    }
	    stats[16].update();
	}
	final void actionMusic() {
	    busy=false;
	    if (stats[17].recent>1) {
	        addPointsMessage(158, -20);
	    } else if (stats[17].repeats>1) {
	        addPointsMessage(157, -10);
	    } else if (lateDay) {
	        addPointsMessage(154, 15);
	    } else {
	        addPointsMessage(155, 5);
	    }
	    stats[17].update();
	}
	final void actionMovie() {
	    if (stats[18].recent>2) {
	        addPointsMessage(163, -20);
	    } else if (stats[18].repeats>1) {
	        addPointsMessage(162, -10);
	    } else if (lateDay) {
	        addPointsMessage(159, 10);
	    } else {
	        addPointsMessage(160, 5);
	    }
	    stats[18].update();
	}
	final void actionGarden() {
	    // Levels 0 to 2 only check recent use; from level 3 a recent repeat costs 60 points.
	    if (level<=2) {
	        if (stats[19].recent==0) {
	            addPointsMessage(164, 10);
	        } else {
	            addPointsMessage(167, -10);
	        }
	    } else {
	        if (stats[19].recent>0) {
	            addPointsMessage(168, -60);
	        } else if (lateDay) {
	            addPointsMessage(167, -10);
	        } else {
	            addPointsMessage(165, 10);
	        }
	    }
	    stats[19].update();
	}
	final void actionCare() {
	    // Total uses are checked first; under six uses, the result depends on level and recent
	    // use.
	    if (stats[20].count>10) {
	        addPointsMessage(173, -50);
	    } else if (stats[20].count>5) {
	        addPointsMessage(172, -10);
	    } else {
	        if (level<3) {
	            if (stats[20].recent==0) {
	                showMessage(169);
	            } else if (stats[20].recent==1) {
	                showMessage(171);
	            } else {
	                addPointsMessage(172, -10);
	            }
	        } else {
	            if (stats[20].recent==0) {
	                showMessage(170);
	            } else {
	                addPointsMessage(172, -10);
	            }
	        }
	    }
	    stats[20].update();
	}
	final void actionRest() {
	    // Level 0 is always penalized; from level 4 rest is worth less.
	    if (level<1) {
	        addPointsMessage(178, -20);
	    } else if (stats[21].recent>0) {
	        addPointsMessage(177, -10);
	    } else if (level<4) {
	        addPointsMessage(174, 25);
	    } else {
	        addPointsMessage(175, 5);
	    }
	    stats[21].update();
	}
	public final void checkLevel() {
	    // The target level is score/100, capped at 5 so the background index never goes past g6.
	    int npl=score/100;
	    if (npl>5) npl=5;
	    // The level moves by one step per call, so score 250 at level 0 reaches level 1 now and
	    // level 2 on a later pass; dropping below level 0 only zeroes the score.
	    if (npl<level) {
	        if (level>0) {
	            setLevel(level-1);
	        } else {
	            score=0;
	        }
	        showMessage(66);
	        SoundPlayer.play(2);
	    } else if (npl>level) {
	        setLevel(level+1);
	        showMessage(65);
	        SoundPlayer.play(1);
	    } else {
	        return;
	    }
	    // Saved only when the level changed, since the unchanged case returns above.
	    saveParams();
	}

    // advances the scrolling messages
    public final void tick(long elapsedMS) {
        // messageShowing is true while either the current or the next line is set.
        messageShowing=false;
        if (currentMessage!=null) {
            messageShowing=true;
        }
        messageTimer+=elapsedMS;
        if (messageTimer>2000) {
            // Every 2000 ms the lines move up one slot and the queue head becomes the next line;
            // the modulo keeps the overshoot, so 2075 ms leaves 75.
            messageTimer=messageTimer%2000;
            currentMessage=nextMessage;
            if (messageQueue.isEmpty()) {
                nextMessage=null;
            } else {
                nextMessage=(String) messageQueue.elementAt(0);
                messageQueue.removeElementAt(0);
            }
        }
        if (nextMessage!=null) {
            messageShowing=true;
        }
        if ((!messageDone) && (currentMessage==null) && (nextMessage==null)) {
            // Once both slots are empty, animTimer, reset to 0 by showText, starts counting; its
            // first positive value marks the message done and forces a full redraw without the
            // bar.
            animTimer=(int) (animTimer+elapsedMS);
            if (animTimer>0) {
                messageDone=true;
                needRepaint=true;
            }
        }
    }

    final void drawTopBar(Graphics g) { // draw the background and the message line
        // While a message scrolls, only the bar's strip of the background is redrawn each frame
        // instead of the whole image.
        if (messageShowing) {
            g.setClip( 0, 144, 132, 15 );
            g.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP );
        } else {
            g.setClip( 0, 0, 132, 176 );
            g.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP );
        }

        if (!messageDone ) { // still scrolling up
            g.setFont(font);
            g.setColor(0x65367A);
            g.setClip(0,144,132,14);
            g.fillRect(0, 144, 132, 13);
            int animText=144;
            // In the last 500 ms of a slot the text moves up 13 pixels: messageTimer 1750 gives
            // adj 250 and 250*13/500 = 6, so the current line sits at y 138.
            if (messageTimer>1500) {
                int adj=messageTimer-1500;
                animText=144-adj*13/500;
            }
            if (currentMessage!=null) {
                TextRenderer tr=new TextRenderer(currentMessage, 1);
                tr.draw(g, 66,2+animText,Graphics.TOP | Graphics.HCENTER);
                tr.clear();
            }
            // The next line is drawn one 13-pixel row below, entering the bar as the current line
            // leaves it.
            animText+=13;
            if (nextMessage!=null) {
                TextRenderer tr=new TextRenderer(nextMessage, 1);
                tr.draw(g, 66,2+animText,Graphics.TOP | Graphics.HCENTER);
                tr.clear();
            }
            // The strip under the bar is redrawn from the background to cover any part of the
            // lower line that ran past it, and then the bar is outlined.
            g.setClip(0, 157, 132, 4);
            g.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP );
            g.setClip(0, 144, 132, 14);
            g.setColor(0x40B100FF);
            g.drawRect(0,144,131,13);
            g.setClip(0, 0, 132, 176);
       }
    }

    public final void drawStatusBar(Graphics g){
    	if (background!=null) {
    		// The top strip is cleared to the background before the score and day are drawn, so
    		// old values do not show through.
    		g.setClip(0, 1, 132, TextRenderer.lineHeight(2));
        	g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        	g.setClip( 0, 0, 132, 176 );
    	}
    	TextRenderer tr=new TextRenderer(StringTable.strings[69]+""+score, 2);
        tr.draw(g, 1, 1, Graphics.TOP|Graphics.LEFT);
        tr.clear();
        tr=new TextRenderer(StringTable.strings[70]+""+day, 2);
        tr.draw(g, 131, 1, Graphics.TOP|Graphics.RIGHT);
        tr.clear();
    }


    public final void drawAboutPage(Graphics g){ // draw the about page
        g.setClip(0,0,132,176);
        g.drawImage(background,0,0,Graphics.TOP|Graphics.LEFT);
        // The text window of visibleItems rows is centered in the 144 pixels above the message bar
        // and tinted by the pattern.
        int top=(144-visibleItems*itemHeight)>>1;
        fillPattern(g, top, visibleItems*itemHeight);
        if (aboutLines.length<visibleItems) {
            top+=(visibleItems-aboutLines.length)*itemHeight/2; // short text is centered vertically
        }
        drawTextList(g,aboutLines,66,top+1, Graphics.TOP|Graphics.HCENTER, 0xffffff);

    }
    public final void drawHelpPage(Graphics g){ // draw the help page
        g.setClip(0,0,132,176);
        g.drawImage(background,0,0,Graphics.TOP|Graphics.LEFT);
        int top=(144-visibleItems*itemHeight)>>1;
        fillPattern(g, top, visibleItems*itemHeight);
        if (helpLines.length<visibleItems) {
            top+=(visibleItems-helpLines.length)*itemHeight/2; // short text is centered vertically
        }
        drawTextList(g, helpLines, 66, top+1, Graphics.TOP|Graphics.HCENTER, 0xffffff);


    }
    final void drawTextList(Graphics g, String[] text, int x, int y, int anchor, int color) {
        g.setClip(0,0,132,176);
        int drawn=0;
        // Lines are drawn from scrollOffset, at most visibleItems of them, each itemHeight below
        // the previous one.
        for(int i=scrollOffset; (i<text.length)  && drawn<visibleItems; i++, drawn++, y+=itemHeight) {
			TextRenderer tr=new TextRenderer(text[i], 1);
	        tr.draw(g, x, y, anchor);
	        tr.clear();
		}
        // Arrows appear only when the text does not fit on one page.
        if (scrollOffset==0 && (scrollOffset+visibleItems>=text.length)) return;
        // стрелки прокрутки: верхняя или нижняя половина, если листать можно только в одну сторону
        int ch=arrowImage.getHeight();
        int ly=176-ch;

        if (scrollOffset==0) {
        	// At the top of the text only the lower half of the arrow image is shown and at the
        	// end only the upper half; ch>>=1 halves the height before it is added to ly, so a
        	// 20-pixel image gives ly 166 and ch 10.
        	ly+=ch>>=1;
        } else if  (scrollOffset+visibleItems>=text.length) {
            ch>>=1;
        }
        g.setClip(0, ly, 132, ch);
        if(arrowImage!=null) g.drawImage(arrowImage,66,176, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip( 0, 0, 132, 176 );

    }
    public final void setLevel(int lev) { // set the level and load its background
            // Reloading the same level while its image is held only logs a message.
            if (level==lev && background!=null) System.out.println("BUG levelup not optimal");
        level=lev;
        background=null;
        // Levels 0 to 4 load images g1 to g5, and level 5 or higher uses g6.
        background=loadImage("g"+ (level<6 ? level+1:6));
        needRepaint=true;
    }

}
