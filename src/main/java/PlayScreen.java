import javax.microedition.lcdui.Graphics;

/**
 * Main gameplay screen.
 * Manages scrolling map, player control, enemies, items,
 * collision detection, and camera movement.
 */
public final class PlayScreen extends GameScreen {

	public static PlayScreen instance;
	
	// Animation and steering
	private int waveTime, spinTime, steerTurn, steerSmooth;
	
    public int velocityX, velocityY; // player velocity in 8.8 fixed point
    
	// Checkpoint
	private boolean checkpointReached;
	private int checkpointProgress = 11500;
	
	public LevelData levelData;
	
	private Track track;
	private int progress;

	private int[] takenLifeYs;
	
	private int phase;
	private int deathState;
	private boolean cinematic;
	private int hitTimer;

	public int[] markerScreenX, markerScreenY;
	public int scrollDeltaX, scrollDeltaY;

	/**
	 * Creates the play screen and registers it as the current instance.
	 */
	public PlayScreen(int level) {
		GameScreen.instance = instance = this;
	}
	
	/**
	 * Loads the level data, the track and the music.
	 */
	public final void loadLevel(int level) {
		this.level = level;
		gameTime = 0;
		// This array is created here rather than in resetFlags, so collected lives stay collected
		// across restarts within the level.
		takenLifeYs = new int[10];
		// Init collected items
		for (int i = 0; i < takenLifeYs.length; i++) {
			takenLifeYs[i] = 0;
		}
		
        markerScreenX = new int[32];
        markerScreenY = new int[32];
		
		// Create background
		overlay = new Background();
		try {
			overlay.load("/lev5.bin", 0, false);
		} catch (Exception e) {
			// continue without background data
		}
		// Sizes are in 8.8 fixed point, like positions and the camera.
		levelWidth = overlay.tilesWide[0] * overlay.tileWidth[0] << 8;
		levelHeight = overlay.tilesHigh[0] * overlay.tileHeight[0] << 8;
		
		// Load level map
		track = new Track();
		track.load(Track.startTrackId);
		
        SoundManager.getInstance().playMusic("/ChaseTuneSP");
	}
	
	/**
	 * Resets the player, camera and spawns for a (re)start of the level.
	 */
	public final void resetFlags() {
		super.resetFlags();
		
		health = maxHealth = 8;
		
		deathState = 0;
		progress = 0;
		hitTimer = 0;
		
		cinematic = false;
		// -1 marks that there is no previous camera position yet, so the first updateCamera after
		// a reset stores 0 instead of the jump to the new view.
		scrollDeltaX = -1;
		scrollDeltaY = -1;
		
		 // Set up center bottom of map for cinematic view
        cameraX = (levelWidth / 2) - ((GameCanvas.width / 2) << 8);
        cameraY = levelHeight - (GameCanvas.height << 8);
        
        playerX = track.pointAt(0)[0] << 8;
        playerY = track.pointAt(0)[1] << 8;
        playerY += (GameCanvas.height << 8) / 2;
        // 13312 is 52 px in 8.8. Phase 1 ends when the player is 52 px above the screen bottom, so
        // this start point must stay below that line.
        playerY += 13312;
        
        velocityX = 0;
        velocityY = 0;
        
        // Restart from the checkpoint once it has been reached
        if (checkpointReached) {
	        // The camera is placed at the raw track point and the next updateCamera centres it.
	        // The player starts one screen below it and rises in phase 1.
	        progress = checkpointProgress;
	        
	        // Map progress onto a track point
	        long x = ((long) progress) * 1048576L / 28000L;
	        
	        cameraX = track.pointAt((int) x)[0] << 8;
	        cameraY = track.pointAt((int) x)[1] << 8;
	        
	        playerX = cameraX;
	        playerY = cameraY + (GameCanvas.height << 8);
        }
		
		// Prepare helper classes
		levelData = null;
		levelData = new LevelData(level);

		// init actors and enemies
		initActors();
		initEnemies();
		spawnItems();

		// setPhase always turns cinematic on, so progress stays frozen while phase 1 guidance
		// lifts the player.
		setPhase(1); // change to phase 1
	}
	
	/**
	 * Applies damage unless invulnerable and starts the hit flash.
	 */
	private void takeHit(int amount) {
		if (!invulnerable && !levelFinished)
			health -= amount;
		hitTimer = 3;
	}
	
	/**
	 * Main play screen update and paint routine.
	 */
	@Override
	public final int updateAndRender(Graphics g, int dt) {
		int result;
		// Codes from the base screen are passed straight up before any drawing.
		if ((result = super.updateAndRender(g, dt)) == 16777216)
			return 16777216;
		if (result == 268435456)
			return 268435456;
		
		// Order matters here. The camera moves first so everything below uses this frame's view.
		// drawBackground refreshes markerScreenX/Y before updatePhysics tests collisions against
		// them. Guidance runs before physics so its velocity changes apply in the same frame.
		if (state == 2) {
			updateCamera(dt);
			drawBackground(g);
			updateLevel();
			updateGuidance(dt);
			result = updatePhysics(dt);
			
			drawEnemies(g, dt);
			
			drawPlayer(g, dt);
			
			drawActors(g, dt);
			
			drawHud(g, 1, 1);
			if (gameOver)
				drawGameOver(g);
			else if (lifeLost)
				drawFailed(g);
			if (paused)
				drawMenu(g);
			
			if (result == 16777216)
				return 16777216;
		}
		return 0;
	}

	/**
	 * Draws the background tiles and level markers.
	 */
	private void drawBackground(Graphics g) {
		overlay.draw(g, 0, -(cameraX >> 8), -(cameraY >> 8));
		drawMarkers(g);
	}

	/**
	 * Updates camera position based on player position and velocity.
	 */
	private void updateCamera(int dt) {
		if (paused)
			return;
		
		if (deathState == 1)
			return;
		
		int oldX = cameraX;
		int oldY = cameraY;
		
		if (!cinematic) {
			progress += dt;
		}
		
		// Progress maps linearly onto track positions 0..1048575 and reaches the end at progress
		// 28000; progress 14000 gives 524288. The long product is needed because 28000 * 1048576
		// does not fit in an int.
		long x = ((long) (progress)) * 1048576L / 28000L;
		
		if (x > 1048576L)
			x = 1048575L;
		
		int[] p = null;
		// Set camera to track point using progress
		p = track.pointAt((int) x);
		cameraX = p[0] << 8;
		cameraY = p[1] << 8;
		// Move center of screen to pointAt location
		cameraX -= (GameCanvas.width << 8) / 2;
		cameraY -= (GameCanvas.height << 8) / 2;
		
		// Shifts bind looser than subtraction, so this is (playerX - cameraX) >> 8.
		int move = (playerX - cameraX >> 8);
		move -= 5; // Go left a bit
		move -= (GameCanvas.width / 2); // Offset of the player from the screen center
		
		int shift = move << 8;

		// The camera follows only a third of the player's horizontal offset from its target spot.
		cameraX += shift / 3;
		
		if (cameraX < 0)
			cameraX = 0;
		if (cameraX > levelWidth - (GameCanvas.width << 8))
			cameraX = levelWidth - (GameCanvas.width << 8);
		
		// The top limit is half a tile. updateLevel treats reaching this same value as the end of
		// the climb, so both checks must change together.
		if (cameraY < (overlay.tileHeight[0] << 8) / 2)
			cameraY = (overlay.tileHeight[0] << 8) / 2;
		
		if (cameraY > levelHeight - (GameCanvas.height << 8))
			cameraY = levelHeight - (GameCanvas.height << 8);
		
		if (scrollDeltaX != -1) {
			scrollDeltaX = cameraX - oldX;
			scrollDeltaY = cameraY - oldY;
		} else
			scrollDeltaX = 0;
	}

	/**
	 * Draws the markers with their layered perspective frames.
	 */
	private void drawMarkers(Graphics g) {
		for (int k = 0; k < overlay.spawnCount; k++) {
			int x = overlay.spawnX[k] + 4 - (cameraX >> 8);
			int y = overlay.spawnY[k] + 3 - (cameraY >> 8);
			
			int w = sprites[28].width / 2;
			int h = sprites[28].height / 2;
			x += w;
			y += h;
			
			// Five layers scaled by (34 + 3i) / 34 around the screen centre give depth. A point 68
			// px right of centre appears at 68, 74, 80, 86 and 92 px. Side faces are drawn only on
			// the side away from the centre.
			for (int i = 0; i < 5; i++) {
				int x2 = x - (GameCanvas.width / 2);
				int y2 = y - (GameCanvas.height / 2);
				
				int xx = x2 * (34 + (i * 3));
				xx /= 34;
				int yy = y2 * (34 + (i * 3));
				yy /= 34;
				
				xx += (GameCanvas.width / 2);
				yy += (GameCanvas.height / 2);
				
				switch (i) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (xx > (GameCanvas.width / 2)) {
						// 43
						sprites[43 + i].draw(g, 0, (xx - w), (yy - h));
				}

					if (xx < (GameCanvas.width / 2)) {
						// 39
						sprites[39 + i].draw(g, 0, (xx - w + 64), (yy - h));
					}

					if (yy > (GameCanvas.height / 2)) {
						// 35
						sprites[35 + i].draw(g, 0, (xx - w), (yy - h));
					}

					if (yy < (GameCanvas.height / 2)) {
						// 31
						sprites[31 + i].draw(g, 0, (xx - w), (yy - h + 64));
					}
					break;
				case 4:
					sprites[28].draw(g, 0, (xx - w), (yy - h));
					// Only the top layer's position is stored, and checkObstacles, touchesMarker
					// and phase 2 guidance rely on it. The arrays hold 32 entries, so spawnCount
					// must not exceed 32.
					markerScreenX[k] = xx - w;
					markerScreenY[k] = yy - h;
					break;
				}
			}
		}
	}

	/**
	 * Handles collisions between the player and enemies.
	 */
	private boolean checkEnemyHits() {    	
    	if (invulnerable)
    		return false;
    	
    	for (int i = 0; i < 8; i++) {
    		if (enemies[i].alive && enemies[i].state != 1) {
				int x2 = (enemies[i].x - cameraX) >> 8;
				int y2 = (enemies[i].y - cameraY) >> 8;
				
				x2 -= 31;
				y2 -= 25;
				
				if (rectsOverlap(((playerX - cameraX) >> 8) - 10 + 3,
								 ((playerY - cameraY) >> 8) - 15 + 8,
								 11,
								 26,
								 x2 + 3,
								 y2 + 8,
								 15,
								 33)) {
					
					// startTime is shared with the obstacle cooldown, invulnerability, death and
					// phase 3 timers. Resetting it here also restarts any of those that are
					// running.
					if (gameTime - startTime > 50) {
						takeHit(2);
						startTime = gameTime;
						velocityX *= -1;
						velocityY *= -1;
						// A player at rest would not bounce from the reversal, so it is pushed
						// using the camera's vertical scroll instead.
						if (velocityY == 0 && velocityX == 0)
							velocityY -= scrollDeltaY * 100;
					}
					
					// Kinds 13 and 14 keep their current state after touching the player.
					if (enemies[i].kind != 13 && enemies[i].kind != 14) {
						enemies[i].hitTick = gameTime;
						enemies[i].state = 1;
					}
					// Only the first overlapping enemy is handled per frame.
					return true;
				}
			}
    	}
    	return false;
    }
	
	/**
	 * Checks if the player hits a marker and accordingly handles it.
	 */
	private boolean checkObstacles() {
		if (invulnerable || cinematic)
			return false;
		
		// Bounce off the marker edge the player touched
		for (int i = 0; i < overlay.spawnCount; i++) {
			int markerX = markerScreenX[i];
			int markerY = markerScreenY[i];
			// Screen space x, y
			int x = ((playerX - cameraX) >> 8);
			int y = ((playerY - cameraY) >> 8);
			
			// offset to the player's top-left corner
			x -= 10;
			y -= 15;
			
			// The 30-tick cooldown uses the same startTime as enemy hits, so a recent enemy hit
			// also blocks obstacle damage.
			if (gameTime - startTime > 30 && rectsOverlap(x, y, 21, 34, markerX, markerY, sprites[28].width, sprites[28].height)) {
				startTime = gameTime;
				
				// Find where the player hit
				boolean bottom = false;
				boolean left = false;
				boolean right = false;
				// Find what edge/edges the player touched
				if (rectsOverlap(x, y, 21, 41, markerX, markerY + (sprites[28].height * 7 / 8), sprites[28].width, sprites[28].height / 8)) {
					bottom = true;
				}
				if (rectsOverlap(x, y, 21, 41, markerX, markerY, sprites[28].width / 8, sprites[28].height)) {
					left = true;
				}
				if (rectsOverlap(x, y, 21, 41, markerX + (sprites[28].width * 7 / 8), markerY, sprites[28].width / 8, sprites[28].height)) {
					right = true;
				}
				
				takeHit(1);
				
				if (bottom) {
					velocityY *= -1;
					velocityY -= scrollDeltaY * 100;
				}
				// if moving to the right
				if (left && velocityX > 0) {
					velocityX *= -1;
				}
				if (right && velocityX < 0) {
					velocityX *= -1;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if the player has picked up an item.
	 */
	private boolean collectPickups() {
		for (int i = 0; i < 60; i++) {
			if (actors[i].active) {
				
				if (actors[i].kind == 6) {
										
					// Get player x, y
					int x = ((playerX - cameraX) >> 8);
					int y = ((playerY - cameraY) >> 8);
					// Add half of player width/height
					x -= 10;
					y -= 15;
					
					// Subtract half of the item width/height
					int x2 = actors[i].x - cameraX;
					int y2 = actors[i].y - cameraY;
					x2 >>= 8;
					y2 >>= 8;
					int offset = 8; // 16 / 2
					x2 -= offset;
					y2 -= offset;
					
					if (rectsOverlap(x2, y2, actors[i].width, actors[i].height,
									 x, y, 21, 52)) {
						
						actors[i].active = false;
						
						switch (actors[i].params[0]) {
						// Health or Extra Life
						case 0:
							if (health != maxHealth)
								health = maxHealth;
							else {
								return false;
							}
							break;
						case 1:
						case 3:
							if (lives < 3) {
								lives++;
							    // The life pickup's y goes into the first free slot so spawnItems
							    // skips it after a restart; 0 marks a free slot. When all 10 slots
							    // are full, the life is still granted but not recorded.
							    for (int k = 0; k < takenLifeYs.length; k++) {
							    	if (takenLifeYs[k] == 0) {
							    		takenLifeYs[k] = actors[i].y;
							    		return true;
									}
								}
							} else {
								return false;
							}
							break;
						default:
							break;
						}
						
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks collision between bounding box and player.
	 */
	public final boolean touchesPlayer(int x, int y, int w, int h) {
		if (invulnerable)
			return false;
		
		// Player screen location
		int xx = (playerX - cameraX) >> 8;
		int yy = (playerY - cameraY) >> 8;
		
		xx -= 10;
		yy -= 15;
		
		if (rectsOverlap(x, y, w, h, xx, yy, 21, 41)) {
			takeHit(1);			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks collision between bounding box and markers.
	 */
	public final boolean touchesMarker(int x, int y, int w, int h) {
    	for (int i = 0; i < overlay.spawnCount; i++) {
    		if (rectsOverlap(x, y, w, h, markerScreenX[i], markerScreenY[i], sprites[28].width, sprites[28].height)) {
    			return true;
    		}
		}
    	return false;
    }
	
	/**
	 * Updates player movement, collisions and the death effect.
	 */
	private int updatePhysics(int dt) {
		if (paused)
			return 0;
		
		 if (state == 2) {
			if (health <= 0 && deathState != 1) {
				startTime = gameTime;
				health = 0;
				velocityX = velocityY = 0;
				deathState = 1;
			}
        }
		
        // Invulnerability lasts 768 ticks from startTime unless god mode keeps it on.
        if (invulnerable && !GameFlow.godMode) {
        	if (gameTime - startTime > 768)
        		invulnerable = false;
        }
		
		int direction = 0;
		steerTurn = 0;
		
		if (deathState == 0) {
			// Allow move
			if (!cinematic) {
				// Left key
				if (GameCanvas.isKeyDown(2)) {
					steerTurn = -3072;
					
					direction = 1;
					// move left
					int temp = 128 * 1024;
					// Quicker turn
					if (velocityX > 0) {
						temp = 192 * 1024;
					}
					
					// With dt of 1 this adds 512 per frame, or 768 when reversing, and speed is
					// capped at 40960. dt * 196608 overflows an int once dt passes 10922.
					int tempX = dt * temp;
					tempX >>= 8;
					velocityX -= tempX;
					
					if (Math.abs(velocityX) > 40 * 1024) {
						velocityX = -(40 * 1024);
					}
				}
				
				// Right key
				if(GameCanvas.isKeyDown(4)) {
					steerTurn = 3072;
					
					direction = 1;
					// move right
					int temp = 128 * 1024;
					// Quicker turn
					if (velocityX < 0) {
						temp = 192 * 1024;
					}
					int tempX = dt * temp;
					tempX >>= 8;
					velocityX += tempX;
					
					if (Math.abs(velocityX) > 40 * 1024) {
						velocityX = 40 * 1024;
					}
				}
				
				// if no movement
				if (direction == 0) {
					// Let the ship fall back to center
					int t = 43690;
					
					int xx = dt * t;
					xx >>= 8;
					// Slow down to move
					if (velocityX < 0) {
						velocityX += xx;
						if (velocityX > 0)
							velocityX = 0;
					} else {
						velocityX -= xx;
						if (velocityX < 0)
							velocityX = 0;
					}
				}
			}
			
			int xx = velocityX * dt;
			xx >>= 8;
			playerX += xx;
			
			if (!cinematic) {
				direction = 0;
				// Up key
				if (GameCanvas.isKeyDown(8)) {
					direction = 1;
					// move up
					int temp = 128 * 1024;
					// Quicker turn
					if (velocityY > 0) {
						temp = 192 * 1024;
					}
					
					int tempX = dt * temp;
					tempX >>= 8;
					velocityY -= tempX;
					
					if (-velocityY > 40 * 1024) {
						velocityY = -(40 * 1024);
					}
				}
				
				// Down key
				if (GameCanvas.isKeyDown(16)) {					
					direction = 1;
					// move down
					int temp = 128 * 1024;
					// Quicker turn
					if (velocityY < 0) {
						temp = 192 * 1024;
					}
					
					int tempX = dt * temp;
					tempX >>= 8;
					velocityY += tempX;
					
					if (velocityY > 40 * 1024) {
						velocityY = 40 * 1024;
					}
				}
				
				// if no movement
				if (direction == 0) {
					// Slow down
					int temp = 43690;
					
					int tempX = dt * temp;
					tempX >>= 8;
					
					if (velocityY < 0) {
						velocityY += tempX;
						if (velocityY > 0)
							velocityY = 0;
					} else {
						velocityY -= tempX;
						if (velocityY < 0)
							velocityY = 0;
					}
				}
			}
			
			xx = velocityY * dt;
			xx >>= 8;
			playerY += xx;
			// This carries the player along with the camera's vertical scroll so it keeps its
			// place on screen.
			playerY += scrollDeltaY;
			
			if (!cinematic) {
			    // Keep player within the screen vertically
			    if (playerY < cameraY + (26 * 256)) {
					playerY = cameraY + (26 * 256);
					velocityY = 0;
				}
			    if (playerY > cameraY + ((GameCanvas.height - 39) * 256)) {
					playerY = cameraY + ((GameCanvas.height - 39) * 256);
					velocityY = 0;
				}
			    
			    // Keep player out of the walls
			    int walls = 21;
			    int playerX = (this.playerX - cameraX) >> 8;
			    if (playerX < walls) {
			    	this.playerX += (walls - playerX) << 8;
					if (velocityX < 0)
						velocityX = 0;
				}
			    if (playerX > GameCanvas.width - walls) {
			    	this.playerX += ((GameCanvas.width - walls) - playerX) << 8;
					if (velocityX > 0)
						velocityX = 0;
				}
			}
			
			collectPickups();
			
			if (!invulnerable) {
				checkEnemyHits();
				checkObstacles();
    		}
		}
		
		if (deathState == 1) {
			// The offsets fall in -23..24 px around the player.
			int randomX = ((random.nextInt()) & 47) - 23;
			int randomY = ((random.nextInt()) & 47) - 23;
			
			randomX <<= 8;
			randomY <<= 8;
			
			// In the death effect, markers spawn on about a third of frames for 50 ticks, then on
			// about a fifth of frames until 384 ticks.
			if (gameTime - startTime < 50) {
				if (random.nextInt() % 3 == 0) {
					Actor here = allocActor();
					if (here != null)
						here.spawnMarker(playerX + randomX, playerY + randomY);
				}
        	} else if (gameTime - startTime < 128 * 3 && (random.nextInt() % 5 == 0)) {
				Actor here = allocActor();
				if (here != null)
					here.spawnMarker(playerX + randomX, playerY + randomY);
        	}	
		}
		
		return 0;
	}

	/**
	 * Draws player with appropriate position and frame.
	 */
	private void drawPlayer(Graphics g, int dt) {
		if (deathState != 0) {
			return;
		}
		
		int x = playerX - cameraX >> 8;
		int y = playerY - cameraY >> 8;
		int mod = 0; // center
		if (steerTurn < 0)
			mod = 1; // left
		if (steerTurn > 0)
			mod = 2; // right
		
		if (state == 2) {					
			// While invulnerable, the player is drawn only when bit 32 of gameTime is clear, so it
			// blinks every 32 ticks. God mode disables the blink.
			if (!invulnerable || ((gameTime & 32) == 0) || GameFlow.godMode) {
				// Shadow
				drawShadow(g);
				// Main bitmap
				if (hitTimer != 0) {
					// The hit sprite shows for 3 drawn frames after takeHit.
					hitTimer--;
					// Hit sprite
					sprites[98 + mod].draw(g, 0, x - 10, y - 15);
				} else
					sprites[0 + mod].draw(g, 0, x - 10, y - 15);
			}
		}
		
		if (!paused) {
			// Advance the wave animation, slowing down during phase 3
			if (phase == 3) {
				// In phase 3 the wave slows to a stop over 1200 ticks, and at that point the level
				// is finished.
				int boost = (gameTime - startTime) / 2;
				if (boost > 600) {
					boost = 600;
					levelFinished = true;
				}
				waveTime += (600 - boost) * dt;
			} else {
				waveTime += 600 * dt;
			}
		}
		int angle = waveTime >> 8;
		angle = angle & 255;
		
		// steerSmooth eases toward steerTurn. At steerTurn 3072 it settles at 12 after the shift,
		// narrowing the wave width from 32 to 20.
		int amount = (steerTurn - steerSmooth);
		amount *= dt;
		amount >>= 8;
		
		int step = 2;
		steerSmooth += amount * step;
		amount = steerSmooth >> 8;
		if (amount < 0)
			amount = -amount;
		
		amount = 256 / 8 - amount;
		
		int lines = 4;
		
		int px = x;
		int py = y;
		if (steerTurn < 0) {
			px -= 3;
		}
		if (steerTurn > 0) {
			px += 3;
		}
		
		for (int w = 0; w < lines; w++) {
			int len = 1;
			for (int i = 0; i < len; i++) {
				// The angle is kept in 0..255, and the four lines are offset by 64 steps each.
				int xx = sinFixed(angle + (w << 6) + (i << 1)) * amount;
				int yy = cosFixed(angle + (w << 6) + (i << 1)) * 32;
				
				xx >>= 8;
				yy >>= 8;
				
				// len is 1, so only i = 0 runs and the colour is black.
				int cc = (i << 2);
				
				g.setColor(cc, cc, cc);
				
				g.drawLine(
						px,
						py, 
						px + xx, 
						py + yy
						);
			}
		}
		
		// Spinning arc
		if (!paused) {
			int t = 600 * 4;
			t *= dt;
			spinTime += t;
		}
		angle = spinTime >> 8;
		// drawArc takes degrees, hence the wrap at 360.
		angle %= 360;
		
		int size = 45; // 90 / 2
		// In phase 3 the arc shrinks to nothing after 450 ticks.
		if (phase == 3) {
			size -= (gameTime - startTime) / 10;
			if (size < 0)
				size = 0;
		}
		g.setColor(0xFFFFFF);
		g.drawArc(px - amount,
				y - 32,
				amount * 2,
				64,
				angle,
				size
				);
	}
	
	/**
	 * Draws player shadow depending on phase.
	 */
	private void drawShadow(Graphics g) {
		int x = playerX - cameraX >> 8;
		int y = playerY - cameraY >> 8;
		// Shadow
		int xoff = 30, yoff = 30;
		if (phase == 3) {
			// The shadow closes in on the player and reaches it after 240 ticks of phase 3.
			xoff = 30 - (gameTime - startTime) / 8;
			yoff = 30 - (gameTime - startTime) / 8;
			if (xoff < 0)
				xoff = 0;
			if (yoff < 0)
				yoff = 0;
		}
		sprites[30].draw(g, 0, x - 2 + xoff, y - 3 + yoff);
	}
    
    /**
     * Sets new mode for the player physics update.
     */
    private void setPhase(int newPhase) {
        this.phase = newPhase;
        cinematic = true;
    }
    
    /**
     * Drives the player automatically during the scripted phases.
     */
    private void updateGuidance(int dt) {
		int targetX = 0, targetY = 0;
		
		if (paused)
			return;
		
    	if (cinematic) {
    		switch (phase) {
    		case 1: // rise from the bottom
    			// With dt of 1 this is 85 per frame upward, capped at the normal top speed.
    			int amount = 21845;
    			amount *= dt;
    			amount >>= 8;
    			velocityY -= amount;
    			if (-velocityY > 40 * 1024) {
    				velocityY = -(40 * 1024);
    			}
    			// This matches the 52 px start offset in resetFlags.
    			if (playerY <= cameraY + (GameCanvas.height << 8) - (52 * 256))
        			cinematic = false;
				break;
    		case 2: // steer into the first marker
    			targetX = overlay.spawnX[0] + 4 - (cameraX >> 8);
    			targetY = overlay.spawnY[0] + 3 - (cameraY >> 8);
    			
    			int x2 = targetX - (GameCanvas.width / 2);
    			int y2 = targetY - (GameCanvas.height / 2);
    			
    			// This is the same projection as the top layer (i = 4) in drawMarkers, so the
    			// target lines up with the drawn marker.
    			int xx = x2 * (34 + (4 * 3));
    			xx /= 34;
    			int yy = y2 * (34 + (4 * 3));
    			yy /= 34;
    			
    			xx += (GameCanvas.width / 2);
    			yy += (GameCanvas.height / 2);
    			
    			targetX = xx + (sprites[28].width / 2);
    			targetY = yy + (sprites[28].height * 3 / 4);
    			
    			int playerX = (this.playerX - cameraX >> 8) + 10;
    			int playerY = (this.playerY - cameraY >> 8) + 15 + 11;
    			int waitRadius = 1 << 15; // 0x8000
    			
    			// With dt of 1 this is 128 per frame, and slowing inside the stop box is four
    			// times that.
    			amount = waitRadius * 1;
    			amount *= dt;
    			amount >>= 8;
        		// The stop box covers a third of the marker sprite's size, right of and below the
        		// target point.
        		if (playerX > targetX && playerX < targetX + (sprites[28].width / 3)
        		 && playerY > targetY && playerY < targetY + (sprites[28].height / 3)) {
        			
        			int slowdown = amount * 4;
        			
        			// Set a very slow speed
        			if (velocityX > 0) {
    					velocityX -= slowdown;
    					if (velocityX < 0)
    						velocityX = 0;
    				}
        			if (velocityX < 0) {
    					velocityX += slowdown;
    					if (velocityX > 0)
    						velocityX = 0;
    				}
        			if (velocityY > 0) {
    					velocityY -= slowdown;
    					if (velocityY < 0)
    						velocityY = 0;
    				}
        			if (velocityY < 0) {
    					velocityY += slowdown;
    					if (velocityY > 0)
    						velocityY = 0;
    				}
        			
        			// Phase 3 starts here, and its timers count from this startTime.
        			if (velocityX == 0 && velocityY == 0) {
        				startTime = gameTime;
        				phase++;
        			}
        		} else {
        			// Left or right
        			if (playerX > targetX) {
            			velocityX -= amount;
            			// Guidance speed is capped at 13653, about a third of the player's top
            			// speed.
            			if (-velocityX > 13653) {
        					velocityX = -13653;
        				}
            		} else {
            			velocityX += amount;
            			if (velocityX > 13653) {
        					velocityX = 13653;
        				}
            		}
            		
            		// Up or down
            		if (playerY > targetY) {
            			velocityY -= amount;
            			if (-velocityY > 13653) {
        					velocityY = -13653;
        				}
            		} else {
            			velocityY += amount;
            			if (velocityY > 13653) {
        					velocityY = 13653;
        				}
            		}
        		}
			break;
    		}
    		return;
    	}
    }
    
    /**
     * Handles the player's death, the level end and enemy spawning.
     */
    private void updateLevel() {
		if (paused)
			return;
		
    	if (deathState == 1) {
    		// Delay player end
    		if (gameTime - startTime > 256) {
    			if (lives > 0) {				
    				if (!lifeLost) {
    					startTime = gameTime;
    					lifeLost = true;
					}
				} else {
					if (!gameOver) {
						startTime = gameTime;
						gameOver = true;
					}
				}
    		}
    		
    		if (gameTime - startTime > 512) {
    			if (lives > 0) {
	    			lives--;
					resetFlags();
    			} else {
    				gameOver = true;
    				return;
    			}
    		}
    	}
    	
    	// Reached the top of the map: start the final approach
		if (cameraY <= (overlay.tileHeight[0] << 8) / 2) {
			if (!cinematic)
				setPhase(2);
			return;
		}
		
		if (!checkpointReached && progress >= checkpointProgress) {
			checkpointReached = true;
		}
		
    	for (int i = 0; i < levelData.spawnCount; i++) {
    		// After the checkpoint only entries up to row 3330 spawn
    		if (checkpointReached && levelData.spawns[i][2] > 3330)
            	continue;

    		// Skip entry if it is already spawned
            if (levelData.spawns[i][7] == 1)
                continue;
            
            if (levelData.spawns[i][2] > (cameraY >> 8)) {
            	// The entry is marked before allocation, so it is tried only once.
            	levelData.spawns[i][7] = 1;
            	// Spawn the enemy
            	Enemy enemy = allocEnemy();
                switch(levelData.spawns[i][0]) {
				case 1:
					if (enemy != null) {
						// Enemies start 98 px (25088 in 8.8) above their row.
						enemy.initArmed(levelData.spawns[i][1] << 8, (levelData.spawns[i][2] << 8) - 25088, levelData.spawns[i][3],
								levelData.spawns[i][4], levelData.spawns[i][6], levelData.spawns[i][5]);
					}
					break;
					
				case 13:
				case 14:
                    if (enemy != null) {
                        enemy.initSimple(levelData.spawns[i][1] << 8, (levelData.spawns[i][2] << 8) - 25088, levelData.spawns[i][0]);
                    }
                    break;
				default:
					continue;
				}
            }
		}
	}
    
    /**
     * Spawns the pickups that have not been collected yet.
     */
    private void spawnItems() {
        nextFlag:
        for (int i = 0; i < levelData.itemCount; i++) {
        	for (int j = 0; j < takenLifeYs.length; j++) {
        		// Skip this item if it has been collected
        		if (takenLifeYs[j] == (levelData.items[i][2] << 8))
        			continue nextFlag;
        	}
			
            Actor actor = allocActor();
            if (actor != null) {
            	actor.spawnItem(levelData.items[i][1] << 8, levelData.items[i][2] << 8, levelData.items[i][0]);
            }
        }
	}
    
    
}
