/*
 * Runs a fixed-rate game loop on its own thread as a base canvas and supplies shared helpers to
 * subclasses. Key events become bit masks that update a held-key state and go into a 32-slot ring
 * queue read by pollKey. Each frame, run works out the newly pressed bits and moves through
 * splash, load and play states, then repaints. The play state hands control to the abstract step
 * and render methods, after paint calls onLoad on the way into it. Static helpers cover sound
 * playback, record store save and load, resource reading, and a fixed-point sine table built by
 * the constructor.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends FullCanvas implements Runnable {
	public GameMIDlet midlet;
	private Display display;
	private volatile Thread thread=null;
	public boolean paused=false;
	private Random random;
	private int lateCount;
	public boolean behind;
	private int skipCount=0;
	private int sizeSet;
	public static int screenWidth;
	public static int screenHeight;
	public int frameCount;
	private int keyState;
	public int pressedEdge;
	public int prevKeys;
	long nextFrameTime;
	public int[] keyQueue;
	private int queueTail;
	private int queueHead;
	public static boolean soundOn=true;
	private static Object playingSound=null;
	private SpriteSet splash;
	private long splashStart;
	private int state=0;
	public String[] texts;
	/**
	 * Holds 320 entries: indexes 0 to 255 cover one full turn in 8.8 fixed point, and 256 to 319
	 * repeat 0 to 63.
	 */
	static int[] sineTable=new int[320];
	public int lastKey;
	public GameScreen(GameMIDlet midlet, Display display){
		this.midlet=midlet;
		this.display=display;
		this.buildTables();
	}
	public final void buildTables(){
		random=new Random(System.currentTimeMillis());
		screenWidth=getWidth();
		screenHeight=getHeight();
		behind=false;
		keyQueue=new int[32];
		state=0;
		loadText();
		sizeSet=0;
		int mag=0x9b;
		int[] steps={0x2000,0x12e4,0x9fb,0x511,0x28b,0x145,0xa2,0x51,0x28,0x14,0xa};
		sineTable[0]=0;
		// Fixed-point sine table built with CORDIC rotations
		for(int i=1;i<=64;i++){
			int target=i<<8;
			int x;
			int y;
			int angle;
			if(target>0x4000){
				x=0;
				y=0x100;
				angle=0x40;
			}
			else if(target<-0x4000){
				x=0;
				y=-0x100;
				angle=-0x4000;
			}
			else{
				x=0x100;
				y=0;
				angle=0;
			}
			// Each of the 11 passes turns (x, y) toward target by steps[k], adding or subtracting
			// depending on which side of target angle lies, and halves scale; the final y is
			// scaled by mag to give the entry.
			int scale=0x100;
			for(int k=0;k<=10;k++){
				int prevX=x;
				if(target-angle<0){
					x+=GameScreen.fixedMul(y,scale);
					y-=GameScreen.fixedMul(prevX,scale);
					angle-=steps[k];
				}
				else{
					x-=GameScreen.fixedMul(y,scale);
					y+=GameScreen.fixedMul(prevX,scale);
					angle+=steps[k];
				}
				scale>>=1;
			}
			sineTable[i]=GameScreen.fixedMul(y,mag);
		}
		// Mirrors the rising quarter, so entry 65 equals entry 63 and entry 128 equals entry 0,
		// with 64 as the peak.
		for(int i=0;i<64;i++){
			sineTable[65+i]=sineTable[63-i];
		}
		// The second half is the negated first half, so entry 192 equals minus entry 64.
		for(int i=0;i<128;i++){
			sineTable[128+i]=-sineTable[i];
		}
		// Copying entries 0 to 63 onto the end lets any index up to 319 be read directly without
		// masking.
		System.arraycopy(sineTable,0,sineTable,256,64);
	}
	/**
	 * Tries the .nok resource first and reads the .wav one only if that fails, passing a different
	 * format code to Sound for each; returns null when neither can be read.
	 */
	public static final Object loadSound(String name){
		Object sound=null;
		int format=0;
		byte[] data;
		if(null!=(data=GameScreen.readResource(new StringBuffer().append(name).append(".nok").toString()))){
			format=1;
		}
		else if(null!=(data=GameScreen.readResource(new StringBuffer().append(name).append(".wav").toString()))){
			format=5;
		}
		if(null!=data){
			sound=new Sound(data,format);
			((Sound)sound).init(data,format);
		}
		return sound;
	}
	/**
	 * Stops any tracked sound first, so a null sound or sound being off still silences the current
	 * one; playback errors are ignored and leave nothing tracked.
	 */
	public static final void playSound(Object sound, int loopCount, int delay){
		stopSound();
		try{
			if(null==sound||!GameScreen.soundOn){
				return ;
			}
			((Sound)sound).play(loopCount);
			GameScreen.playingSound=sound;
		}
		catch(Exception e){
		}
	}
	public static final void stopSound(){
		try{
			if(GameScreen.playingSound!=null){
				((Sound)GameScreen.playingSound).stop();
			}
		}
		catch(Exception e){
		}
		GameScreen.playingSound=null;
	}
	/**
	 * Deleting the store first leaves it holding only the new record, which loadRecord reads back
	 * as the first one enumerated; all errors are ignored.
	 */
	public static final void saveRecord(String name, byte[] data){
		try{
			RecordStore.deleteRecordStore(name);
		}
		catch(Exception e){
		}
		try{
			RecordStore recordStore=RecordStore.openRecordStore(name,true);
			try{
				recordStore.addRecord(data,0,data.length);
			}
			finally{
				recordStore.closeRecordStore();
			}
		}
		catch(Exception e){
		}
	}
	/**
	 * Returns null when the store does not exist, when it holds no records, or when any step
	 * fails.
	 */
	public static final byte[] loadRecord(String name){
		byte[] data=null;
		try{
			RecordStore recordStore=RecordStore.openRecordStore(name,false);
			RecordEnumeration enumeration=recordStore.enumerateRecords(null,null,false);
			if(enumeration.hasNextElement()){
				data=recordStore.getRecord(enumeration.nextRecordId());
			}
			recordStore.closeRecordStore();
		}
		catch(Exception e){
			return null;
		}
		return data;
	}
	/**
	 * Soft keys, star and keys 1 and 3 are matched by key code first; other keys fall back to game
	 * actions, and unmapped keys give 0.
	 */
	protected final void keyPressed(int keyCode){
		lastKey=keyCode;
		int mask=0;
		switch(keyCode){
		case -6:{
			mask=256;
			break;
		}
		case -7:{
			mask=512;
			break;
		}
		case KEY_STAR:{
			mask=64;
			break;
		}
		case KEY_NUM3:{
			mask=1024;
			break;
		}
		case KEY_NUM1:{
			mask=1024;
			break;
		}
		}
		if(0==mask){
			switch(getGameAction(keyCode)){
			case UP:{
				mask=8;
				break;
			}
			case DOWN:{
				mask=16;
				break;
			}
			case LEFT:{
				mask=2;
				break;
			}
			case RIGHT:{
				mask=4;
				break;
			}
			case FIRE:{
				mask=32;
				break;
			}
			}
		}
		// Bit 0x4000 marks a press in the queue, so a reader of pollKey can tell it apart from the
		// matching release, which queues the bare mask; unmapped keys queue 0 either way.
		if(0!=mask){
			mask|=0x4000;
		}
		keyState|=mask;
		keyQueue[queueTail]=mask;
		queueTail++;
		queueTail&=31;
		// When the ring fills up, the head moves on and drops the oldest event, so at most 31
		// events stay queued.
		if(queueTail==queueHead){
			queueHead++;
			queueHead&=31;
		}
		// The # key is queued before the exit call is made.
		if(keyCode==KEY_POUND){
			midlet.exit();
		}
	}
	protected final void keyReleased(int keyCode){
		int mask=0;
		switch(keyCode){
		case -6:{
			mask=256;
			break;
		}
		case -7:{
			mask=512;
			break;
		}
		case KEY_STAR:{
			mask=64;
			break;
		}
		case KEY_NUM3:{
			mask=1024;
			break;
		}
		case KEY_NUM1:{
			mask=1024;
			break;
		}
		}
		if(0==mask){
			switch(getGameAction(keyCode)){
			case UP:{
				mask=8;
				break;
			}
			case DOWN:{
				mask=16;
				break;
			}
			case LEFT:{
				mask=2;
				break;
			}
			case RIGHT:{
				mask=4;
				break;
			}
			case FIRE:{
				mask=32;
				break;
			}
			}
		}
		keyState&=~mask;
		keyQueue[queueTail]=mask;
		queueTail++;
		queueTail&=31;
		if(queueTail==queueHead){
			queueHead++;
			queueHead&=31;
		}
	}
	/**
	 * Returns -1 when the queue is empty, otherwise the oldest queued mask.
	 */
	final int pollKey(){
		if(queueHead==queueTail){
			return -1;
		}
		int key=keyQueue[queueHead];
		queueHead++;
		queueHead&=31;
		return key;
	}
	public final int nextRandom(){
		// Clearing the sign bit keeps results in the range 0 to Integer.MAX_VALUE.
		return random.nextInt()&Integer.MAX_VALUE;
	}
	public static final byte[] readResource(String name){
		byte[] data;
		try{
			// A missing resource gives a null stream, so the read throws and the method returns
			// null.
			InputStream stream=Runtime.getRuntime().getClass().getResourceAsStream(name);
			data=GameScreen.readAll(stream);
			stream.close();
		}
		catch(Exception e){
			return null;
		}
		return data;
	}
	public static final byte[] readAll(InputStream stream){
		byte[] data;
		try{
			data=new byte[0];
			byte[] buffer=new byte[1024];
			int bytesRead;
			// Grows the array by each chunk read, copying all the data gathered so far each time.
			while(-1!=(bytesRead=stream.read(buffer))){
				byte[] newData=new byte[data.length+bytesRead];
				System.arraycopy(data,0,newData,0,data.length);
				System.arraycopy(buffer,0,newData,data.length,bytesRead);
				data=newData;
			}
		}
		catch(Exception e){
			return null;
		}
		return data;
	}
	/**
	 * Angles use 256 units per turn; masking with 255 wraps any value, negatives included, into
	 * the table.
	 */
	public static final int sin(int angle){
		return sineTable[angle&255];
	}
	/**
	 * Adding 64, a quarter turn, turns the sine lookup into a cosine.
	 */
	public static final int cos(int angle){
		return sineTable[(angle+64)&255];
	}
	/**
	 * Multiplies two 8.8 fixed-point values in a long so the product cannot overflow; for example
	 * 0x180 times 0x200 gives 0x300, that is 1.5 times 2 equals 3.
	 */
	public static final int fixedMul(int a, int b){
		long result=((long)a*b);
		return (int)(result>>8);
	}
	private final void loadText(){
		// Any read or parse error is swallowed, leaving texts null or only partly filled.
		try{
			InputStream stream=getClass().getResourceAsStream("/text.txt");
			byte[] data=new byte[0];
			byte[] buffer=new byte[256];
			int bytesRead;
			while(-1!=(bytesRead=stream.read(buffer))){
				byte[] newData=new byte[data.length+bytesRead];
				System.arraycopy(data,0,newData,0,data.length);
				System.arraycopy(buffer,0,newData,data.length,bytesRead);
				data=newData;
			}
			stream.close();
			// Entries are |index|text| ; first pass finds the highest index
			int maxIndex=0;
			int count=0;
			for(int i=0;i<data.length;i++){
				if('|'==data[i]){
					// The bar where the count mod 3 is 1 closes an index; digits are read right to
					// left with sign acting as the place value, so |12| gives 2 plus 10 times 1.
					if(count%3==1){
						int sign=1;
						int num=0;
						int j=i-1;
						while('|'!=data[j]){
							num+=sign*(data[j]-'0');
							sign*=10;
							j--;
						}
						if(num>maxIndex){
							maxIndex=num;
						}
					}
					count++;
				}
			}
			// Indexes that do not appear in the file stay null.
			texts=new String[maxIndex+1];
			for(int i=0;i<data.length;){
				while(i<data.length&&'|'!=data[i]){
					i++;
				}
				if(i>=data.length){
					break;
				}
				int j=i;
				i++;
				while('|'!=data[i]){
					i++;
				}
				int k=i;
				i++;
				int sign=1;
				int num=0;
				while(--k!=j){
					num+=sign*(data[k]-'0');
					sign*=10;
				}
				StringBuffer sb=new StringBuffer();
				while('|'!=data[i]){
					// Carriage returns are dropped, so CRLF text keeps only line feeds, and
					// negative bytes map to chars 128 to 255.
					if((byte)13!=data[i]){
						sb.append((char)(data[i]<0?256+data[i]:data[i]));
					}
					i++;
				}
				i++;
				texts[num]=new String(sb);
			}
		}
		catch(Exception e){
		}
	}
	/**
	 * Pushes the schedule so the next wait in run aims at 40 ms from now.
	 */
	public final void resetFrameClock(){
		nextFrameTime=System.currentTimeMillis()+20;
	}
	public synchronized final void startLoop(){
		thread=new Thread(this);
		thread.start();
	}
	/**
	 * The loop ends at its next check of thread; a frame that is already waiting finishes its wait
	 * first.
	 */
	public synchronized final void stopLoop(){
		thread=null;
	}
	public final void run(){
		Thread t=Thread.currentThread();
		long waitTime;
		t.setPriority(Thread.MIN_PRIORITY);
		nextFrameTime=System.currentTimeMillis();
		try{
			while(thread==t){
				// Keeps only the bits that are set now and were clear last frame; for example
				// prevKeys 8 and keyState 40 give 32.
				pressedEdge=(keyState&(keyState^prevKeys));
				prevKeys=keyState;
				try{
					switch(state){
					case 0:{
						if(splash==null){
							splash=SpriteSet.create("/splash.bin",4,null);
							splashStart=System.currentTimeMillis();
						}
						// The splash stays until 30 ms have passed since its first frame, and
						// state 1 then lets paint run onLoad.
						if(System.currentTimeMillis()-splashStart>30){
							splash=null;
							state=1;
						}
						break;
					}
					case 3:{
						tick();
						break;
					}
					case 2:{
						step(0);
						break;
					}
					default:
						break;
				}
				}
				catch(Exception e){
				}
				// In state 2, while the previous frame ran late, up to six frames in a row skip
				// repainting; the seventh repaints and resets the count.
				if(!(behind&&skipCount<=5&&state==2)){
					repaint();
					serviceRepaints();
					skipCount=0;
				}
				else{
					skipCount++;
				}
				frameCount++;
				// Each frame slot is 20 ms. Waiting until nextFrameTime plus 20 and then adding 20
				// keeps the schedule fixed, so a late frame shortens the next wait instead of
				// shifting later frames.
				waitTime=(nextFrameTime+20-System.currentTimeMillis());
				if(waitTime>0){
					synchronized(this){
						wait(waitTime);
					}
					behind=false;
				}
				else{
					behind=true;
					lateCount++;
				}
				nextFrameTime+=20;
			}
		}
		catch(InterruptedException e){
		}
	}
	public final void paint(Graphics g){
		// The first paint fixes the drawing size at 192 by 128 whatever the device reports, and
		// the static fields hold that size from then on.
		if(0==sizeSet){
			sizeSet=1;
			screenWidth=getWidth();
			screenHeight=getHeight();
			screenWidth=96;
			screenHeight=64;
			screenHeight<<=1;
			screenWidth<<=1;
		}
		switch(state){
		case 0:{
			g.setColor(255,255,255);
			g.fillRect(0,0,screenWidth,screenHeight);
			if(splash!=null){
				splash.draw(g,0,4,17);
			}
			break;
		}
		case 1:{
			// onLoad runs on the paint call here, and state 2 then starts the step calls in run
			// and the render calls below.
			onLoad();
			state=2;
			break;
		}
		case 2:{
			try{
				render(g);
			}
			catch(Exception e){
			}
			break;
		}
		}
	}
	public abstract void onLoad();
	public abstract void tick();
	public abstract int step(int action);
	public abstract void render(Graphics g);
	public final void showNotify(){
		paused=false;
	}
	public final void hideNotify(){
		paused=true;
	}
}
