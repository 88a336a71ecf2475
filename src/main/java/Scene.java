/*
 * Holds one scripted scene: it loads its own slice of the dialog and event resource files by
 * index, turns the dialog bytes into Dialog records and the script bytes into EventScript steps,
 * and draws its sprite. load must run before update, since update only acts when events is
 * non-null, and loadDialog must precede parseDialogs because parsing consumes and then drops
 * dialogData. activate and deactivate keep the visible flag and column 3 of the chosen
 * stageData.sceneData row in step, and drawAll draws every visible scene in either a full pass or
 * a top-rows pass.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Scene{
	/**
	 * Sprite type per scene index; a negative entry means the scene draws nothing.
	 */
	public static byte[] spriteTypes;
	public static byte[][] sprites;
	public byte index;
	/**
	 * Row of stageData.sceneData chosen by the last activate; deactivate clears the flag in this
	 * same row.
	 */
	public short id;
	public short x;
	public short y;
	public byte[] scriptData=null;
	public EventScript[] events=null;
	/**
	 * Index of the step update runs; nothing in this class advances it.
	 */
	public byte currentEvent=0;
	public boolean visible;
	public boolean done;
	public Dialog[] dialogs;
	public byte[] dialogData=null;
	
	/**
	 * Each row is {source x, width} of a frame in a horizontal strip: every x is the previous x
	 * plus its width, e.g. 20 = 0 + 20 and 46 = 20 + 26. Frames are drawn 38 pixels tall.
	 */
	private static final short[][] frameSizes={{0,20},{20,26},{46,22},{68,22},{90,24},{114,26},{140,22},{162,30},{192,25},{217,39}};
	
	static class Dialog{
		/**
		 * Matched against the player's progress by EventScript, which also looks for 126.
		 */
		public byte kind;
		/**
		 * Pages of words, indexed lines[page][word], kept in the order stored.
		 */
		public String[][] lines;}
	
	public Scene(){
		visible=true;}
	
	public final void update(){
		if(events!=null){
			// Runs the same step again on every call until currentEvent changes.
			events[currentEvent].execute();}}
	
	public final boolean load(){
		loadDialog();
		parseDialogs();
		loadEvents();
		// A script or dialog block that failed to load leaves its field null, and the scene does
		// not run.
		if(scriptData==null||scriptData.length<=0||dialogs==null){
			return false;}
		// Stream layout: an event count byte, then per event its action byte followed by the
		// operands that action needs; actions 0, 7, 11 and unknown codes carry none.
		DataInputStream stream=new DataInputStream(new ByteArrayInputStream(scriptData));
		byte size=0;
		try{
			size=stream.readByte();
			if(size==0){
				return false;}
			events=new EventScript[size];
			for(int i=0;i<events.length;i++){
				events[i]=new EventScript();
				events[i].params[1]=stream.readByte();
				switch(events[i].params[1]){
					case 0:
						break;
					case 1:
						events[i].params[2]=stream.readByte();
						events[i].params[3]=stream.readShort();
						break;
					case 2:
						events[i].params[2]=stream.readByte();
						events[i].params[3]=stream.readShort();
						break;
					case 3:
						events[i].params[2]=stream.readByte();
						break;
					case 4:
						events[i].params[2]=stream.readByte();
						events[i].params[3]=stream.readByte();
						break;
					case 5:
						events[i].params[2]=stream.readByte();
						events[i].params[3]=stream.readByte();
						events[i].params[4]=stream.readShort();
						break;
					case 6:
						events[i].params[2]=stream.readByte();
						events[i].params[3]=stream.readByte();
						break;
					case 8:
						events[i].params[2]=stream.readByte();
						// Action 8 stores a count byte, that many progress ids, then a byte and a
						// short.
						if(events[i].params[2]!=0){
							events[i].ids=new byte[events[i].params[2]];
							for(int j=0;j<events[i].ids.length;j++){
								events[i].ids[j]=stream.readByte();}}
						events[i].params[3]=stream.readByte();
						events[i].params[4]=stream.readShort();
						break;
					case 9:
						events[i].params[2]=stream.readByte();
						break;
					case 10:
						events[i].params[2]=stream.readByte();
						events[i].params[3]=stream.readByte();
						events[i].params[4]=stream.readByte();
						break;}}
			stream.close();}
		catch(Exception e){
			 e.printStackTrace();
			 scriptData=null;
			 return false;}
		// The raw buffer is dropped once parsed, as it is on failure.
		scriptData=null;
		return true;}
	
	private void loadEvents(){
		// File layout: a short giving the byte length of the offset table, then that table of
		// shorts, each the end offset of one scene's block, then the data. Scene index 2 reads
		// entries 1 and 2 as start and end; index 0 starts at 0 and reads entry 0 as its end.
		DataInputStream stream=new DataInputStream(this.getClass().getResourceAsStream(GameStrings.pathEventBin));
		short size=0,offset=0,bufOffs=0;
		try{
			bufOffs=stream.readShort();
			if(index>0){
				stream.skipBytes((index-1)*2);
				offset=stream.readShort();
				size=(short)(stream.readShort()-offset);}
			else{
				offset=0;
				size=stream.readShort();}
			scriptData=new byte[size];
			// After reading entries 0 to index the stream sits (index+1)*2 bytes into the table,
			// so this skip lands on the data start and the next one reaches the block.
			stream.skipBytes(bufOffs-((index+1)*2));
			stream.skipBytes(offset);
			stream.readFully(scriptData,0,size);}
		catch(Exception e){
			 e.printStackTrace();
			 scriptData=null;}
		finally{
			try{stream.close();}catch(Exception e){}}}
	
	private void loadDialog(){
		// Same layout as the event file but with 4-byte int offsets, so the table steps by 4.
		DataInputStream stream=new DataInputStream(this.getClass().getResourceAsStream(GameStrings.pathDialogBin));
		int size=0,offset=0;
		short bufOffs=0;
		try{
			bufOffs=stream.readShort();
			if(index>0){
				stream.skipBytes((index-1)*4);
				offset=stream.readInt();
				size=stream.readInt()-offset;}
			else{
				offset=0;
				size=stream.readInt();}
			dialogData=new byte[size];
			stream.skipBytes(bufOffs-((index+1)*4));
			stream.skipBytes(offset);
			stream.readFully(dialogData,0,size);}
		catch(Exception e){
			 e.printStackTrace();
			 dialogData=null;}
		finally{
			try{stream.close();}catch(Exception e){}}}
	
	private void parseDialogs(){
		try{
			DataInputStream stream=new DataInputStream(new ByteArrayInputStream(dialogData));
			// Format: a dialog count byte, then per dialog a kind byte, a page count byte, and per
			// page a word count byte followed by that many UTF strings. A null dialogData makes
			// the stream constructor throw, which ends with dialogs null.
			dialogs=new Dialog[stream.readByte()];
			for(int i=0;i<dialogs.length;i++){
				dialogs[i]=new Dialog();
				dialogs[i].kind=stream.readByte();
				byte linesPerDialog=stream.readByte();
				dialogs[i].lines=new String[linesPerDialog][];
				for(int j=0;j<linesPerDialog;j++){
					byte wordsPerLine=stream.readByte();
					dialogs[i].lines[j]=new String[wordsPerLine];
					for(int k=0;k<wordsPerLine;k++){
						dialogs[i].lines[j][k]=stream.readUTF();}}}
			stream.close();}
			catch(Exception e){
				 e.printStackTrace();
				 dialogs=null;}
		dialogData=null;}
	
	public final void activate(short sceneId){
		id=sceneId;
		// Column 3 of the row is the shown flag and columns 1 and 2 the position; x is shifted 2
		// pixels right.
		MainGameScreen.stage.stageData.sceneData[id][3]=1;
		visible=true;
		this.x=(short)(MainGameScreen.stage.stageData.sceneData[id][1]+2);
		this.y=MainGameScreen.stage.stageData.sceneData[id][2];}
	
	public final void deactivate(){
		MainGameScreen.stage.stageData.sceneData[id][3]=0;
		visible=false;}
	
	public static void drawAll(GameCanvas canvas,Image img,boolean topRows){
		// Nothing is drawn when the stage has no scenes.
		if(MainGameScreen.stage.stageData.sceneCount==0){
			return;}
		for(int i=0;i<MainGameScreen.stage.stageData.scenes.length;i++){
			if(MainGameScreen.stage.stageData.scenes[i].visible){
				// topRows picks the pass: drawTopRows paints only the first 14 of the 38 rows.
				if(topRows){
					MainGameScreen.stage.stageData.scenes[i].drawTopRows(canvas,img);}
				else{
					MainGameScreen.stage.stageData.scenes[i].drawSprite(canvas,img);}}}}
	
	private void drawSprite(GameCanvas canvas,Image img){
		byte typeId=0;
		if((typeId=spriteTypes[index])<0){
			return;}
		short w=frameSizes[typeId][1];
		// Skips scenes wholly outside a 176 by 204 view starting at the camera, treating the
		// sprite as w wide and 38 tall.
		if(x+w<PlayerState.cameraX||x>PlayerState.cameraX+176||y+38<PlayerState.cameraY||y>PlayerState.cameraY+204){
			return;}
		boolean unmirrored=false;
		if(x>=MainGameScreen.player.fieldPixelX){
			unmirrored=true;}
		// Centres a frame of width w on a 24-pixel cell and lifts it by 14 pixels; it is mirrored
		// when left of the player's fieldPixelX.
		canvas.drawRegionImage(x-PlayerState.cameraX-((w-24)/2),y-PlayerState.cameraY-14,w,38,frameSizes[typeId][0],0,img,unmirrored);}
	
	private void drawTopRows(GameCanvas canvas,Image img){
		byte typeId=0;
		if((typeId=spriteTypes[index])<0){
			return;}
		short w=frameSizes[typeId][1];
		if(x+w<PlayerState.cameraX||x>PlayerState.cameraX+176||y+38<PlayerState.cameraY||y>PlayerState.cameraY+204){
			return;}
		boolean unmirrored=false;
		if(x>=MainGameScreen.player.fieldPixelX){
			unmirrored=true;}
		// Draws only the 14 rows that the -14 offset lifts above y; a 26-wide frame still shifts
		// (26-24)/2 = 1 pixel left.
		canvas.drawRegionImage(x-PlayerState.cameraX-((w-24)/2),y-PlayerState.cameraY-14,w,14,frameSizes[typeId][0],0,img,unmirrored);}
}
