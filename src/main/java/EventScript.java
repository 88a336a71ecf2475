/**
 * Runs one step of a scene script per call: params[1] selects the action, params[2] to params[4]
 * hold the operands that Scene.load decodes, and params[5] is set to 1 once the step has finished.
 * Steps that walk the player or pan the camera leave params[5] at 0 and move a little on each
 * call, so they finish only over repeated calls. All work reads and writes shared static state on
 * MainGameScreen, PlayerState and BattleScene.
 */
public final class EventScript{
	/**
	 * Index 1 is the action code, 2 to 4 the operands and 5 the completion flag; index 0 is not
	 * touched here.
	 */
	public short[] params=new short[6];
	/**
	 * Progress values tested by the start-if step; left null when that step was loaded with a
	 * count of zero.
	 */
	public byte[] ids;
	/**
	 * Result of the last start-if step: true only when the player's progress was found in ids.
	 */
	public boolean active=false;

	public final void execute(){
		switch(params[1]){
			case 0://dialog
				// Takes the dialog whose kind equals the player's progress and stops there; a kind
				// of 126 met on the way is kept as a fallback. With kinds {126,3} and progress 5
				// the 126 lines stay selected, and with no match at all dialogPages keeps its
				// previous value.
				for(int i=0;i<MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs.length;i++){
					if(MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs[i].kind==126){
						MainGameScreen.dialogPages=MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs[i].lines;}
					if(MainGameScreen.player.progress==MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs[i].kind){
						MainGameScreen.dialogPages=MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs[i].lines;
						break;}}
				params[5]=1;
				break;
			case 1://player move
				// Completes only once the player's action equals params[3]; until then it advances
				// the player on each tick where animState is 0.
				MainGameScreen.player.direction=(byte)params[2];
				if(MainGameScreen.player.tilePos==params[3]){
					// On arrival the camera is recentred and placeAt snaps the player onto the
					// target tile facing params[2].
					PlayerState.centerCamera();
					MainGameScreen.player.animState=0;
					MainGameScreen.player.placeAt(params[3],(byte)params[2]);
					params[5]=1;}
				else{
					if(MainGameScreen.player.animState==0){
						MainGameScreen.player.walk();}}
				break;
			case 2://show scene
				// Activates the first scene whose index equals params[2], using params[3] as its
				// sceneData row; if no scene matches, params[5] stays 0 and the search repeats on
				// the next call.
				for(int i=0;i<MainGameScreen.stage.stageData.scenes.length;i++){
					if(MainGameScreen.stage.stageData.scenes[i].index==params[2]){
						MainGameScreen.stage.stageData.scenes[i].activate(params[3]);
						params[5]=1;
						break;}}
				break;
			case 3://hide scene
				// Unlike show, this does not stop at the first match, so every scene with index
				// params[2] is hidden.
				for(int i=0;i<MainGameScreen.stage.stageData.scenes.length;i++){
					if(MainGameScreen.stage.stageData.scenes[i].index==params[2]){
						MainGameScreen.stage.stageData.scenes[i].deactivate();
						params[5]=1;}}
				break;
			case 4://start battle
				// params[3] is the enemy count and params[2] the enemy type passed to each init.
				BattleScene.party=new Enemy[params[3]];
				MainGameScreen.stage.enemyCount=(byte)params[3];
				System.out.println(GameStrings.dataLabel2+params[2]+GameStrings.dataLabel3+params[3]);
				for(int i=0;i<BattleScene.party.length;i++){
					BattleScene.party[i]=new Enemy();
					BattleScene.party[i].init((byte)params[2]);
					BattleScene.party[i].formation=(byte)i;
					// Each enemy takes the formation slot equal to its position, but a lone enemy
					// uses slot 1 instead of 0; posY subtracts the enemy's height so the slot's y
					// value marks where its bottom edge sits.
					if(params[3]==1){
						BattleScene.party[i].formation=1;}
					BattleScene.party[i].posX=Enemy.formationPositions[BattleScene.party[i].formation][0];
					BattleScene.party[i].posY=(short)(Enemy.formationPositions[BattleScene.party[i].formation][1]-BattleScene.party[i].height);
					MainGameScreen.player.animState=5;
					MainGameScreen.player.posX=15;
					MainGameScreen.player.posY=90;
					BattleScene.retry=Enemy.retry;}
				// These run after the loop as well, so they also apply when params[3] is zero and
				// the loop body never runs.
				MainGameScreen.player.animState=5;
				BattleScene.retry=Enemy.retry;
				params[5]=1;
				break;
			case 5://camera pan
				// params[2] is the direction (0 and 2 move on Y, 1 and 3 on X), params[3] the step
				// per call and params[4] the distance left. With step 4 and distance 10 the camera
				// moves 4, 4, then 2 and the step completes; the distance is used up, so running
				// it again moves nothing. Any other direction never completes.
				switch((byte)params[2]){
					case 0:
					case 2:
						if(params[4]-params[3]>0){
							PlayerState.cameraY+=params[3]*Resources.directionY[params[2]];
							params[4]-=params[3];}
						else{
							PlayerState.cameraY+=params[4]*Resources.directionY[params[2]];
							params[4]=0;
							params[5]=1;}
						break;
					case 1:
					case 3:
						if(params[4]-params[3]>0){
							PlayerState.cameraX+=params[3]*Resources.directionX[params[2]];
							params[4]-=params[3];}
						else{
							PlayerState.cameraX+=params[4]*Resources.directionX[params[2]];
							params[4]=0;
							params[5]=1;}}
				break;
			case 6://set progress
				// Progress only moves forward from the exact value params[2]: with progress 2 and
				// operands 2 and 5 it becomes 5, while progress 3 or a target of 1 leaves it
				// unchanged.
				if(MainGameScreen.player.progress<params[3]&&params[2]==MainGameScreen.player.progress){
					MainGameScreen.player.progress=(byte)params[3];}
				params[5]=1;
				break;
			case 7:
				// Stores the current frame and saved direction into the player's prev fields.
				MainGameScreen.player.prevFrame=MainGameScreen.player.frame;
				MainGameScreen.player.prevDirection=MainGameScreen.player.savedDirection;
				params[5]=1;
				break;
			case 8://start if
				if(params[2]!=0){
					// active ends true as soon as any id matches, because the loop breaks there
					// and the false set for earlier ids is overwritten. With ids {1,4} and
					// progress 4, index 0 sets false and index 1 sets true. On a match the dialog
					// whose kind equals the progress is also loaded, if one exists.
					for(int i=0;i<ids.length;i++){
						if(MainGameScreen.player.progress==ids[i]){
							active=true;
							for(int j=0;j<MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs.length;j++){
								if(MainGameScreen.player.progress==MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs[j].kind){
									MainGameScreen.dialogPages=MainGameScreen.stage.stageData.scenes[MainGameScreen.currentScene].dialogs[j].lines;
									break;}}
							break;}
						else{
							active=false;}}}
				else{
					active=false;}
				params[5]=1;
				break;
			case 9:
				MainGameScreen.player.setMode((byte)params[2]);
				params[5]=1;
				break;
			case 10://end if
				// Only marks completion; active is left as the start-if step set it.
				params[5]=1;
				break;
			case 11:
				params[5]=1;
				// Completes at once and clears MainGameScreen.creditsDone.
				MainGameScreen.creditsDone=false;
				break;}
	}

}
