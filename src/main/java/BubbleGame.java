/*
 * Runs the whole game screen as a state machine driven by paint. Each paint call dispatches on
 * getState() to draw the loading, splash, menu, stage intro, play, victory, game-over and SMS
 * purchase screens, and then clears pressedKeys so a key press is seen for one frame only. A play
 * frame (GAME_CONTINUE) updates the bullet, enemy and item pools, spawns enemies from the current
 * wave of mapData, moves the player and applies the bomb. It then draws layers, bubbles, items,
 * enemies, player, bullets and HUD in that order. initLevel must run before play, because it
 * empties the pools, loads mapData and sizes the waveTimers that initWave and the spawn loop
 * index. keyPressed creates a GameSession in the payment states, and the matching paint case polls
 * its state each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shoot-'em-up game screen with scrolling backgrounds, enemies, and bullets.
 */
public final class BubbleGame extends GameScreen {

    // === Sprites and images ===

    private Sprite2 playerImage;
    /**
     * Drawn in place of playerImage on odd invincibleTime values, so the player alternates between
     * the two sprites while invincible.
     */
    private Sprite2 superPlayerImage;
    /**
     * Indexed by an enemy's flags. Slots 0-7 are filled by loading group 2. initLevel empties
     * slots 8-10 and refills at most one of them for the level.
     */
    private Sprite2[] enemyImages = new Sprite2[11];
    /**
     * Shared by both bullet pools and indexed by a projectile's flags. Slots 0-3 load the player
     * shot files and slots 4-10 the enemy bullet files.
     */
    private Sprite2[] bulletImages = new Sprite2[11];
    /**
     * Indexed by a PowerUp's flags when an item is drawn as a sprite rather than as amount text.
     */
    private Sprite2[] itemImages   = new Sprite2[4];
    /**
     * Picked by bubblePositions[j][2], which is always assigned a value taken modulo 3.
     */
    private Image[] bubbleImages = new Image[3];
    /** Background bubbles: [0]=x, [1]=y, [2]=bubble image index */
    private int[][] bubblePositions = new int[10][3];
    private Sprite2 burstEffect; // explosion frames
    private Sprite2 bombEffect;  // screen-clear bomb
    /**
     * Frame image drawn at y 290 around the health bar in the HUD.
     */
    private Image hpFrameImage;
    /**
     * Repeated 13 px apart in the HUD, once for each bomb held.
     */
    private Image bombIconImage;
    /**
     * Drawn at the top-left corner of the HUD, next to the lives count.
     */
    private Image photoImage;

    /** Layer scroll data: [layerIndex][0]=scrollX, [1]=scrollY, [2]=scrollSpeed */
    private int[][] layerScroll = new int[3][3];

    /** Whether layer 2 is drawn in front of the sprites instead of behind them */
    private boolean layer2Hidden = false;

    /** Delay before the current wave starts spawning */
    private short spawnDelay = 0;

    /** Current wave index */
    private byte waveIndex = 0;

    /** Whether the wave is actively spawning enemies */
    private boolean spawning = true;

    /** Per spawn group of the current wave: {countdown, interval, spawned count} */
    private byte[][] waveTimers = null;

    /** Count of enemies spawned so far in current wave */
    private byte spawnedCount = 0;

    /** Total enemies to spawn in current wave */
    private byte totalSpawnCount = 0;

    /** Number of rows in mapData[wave] */
    private byte waveLength = 0;

    /** Whether the current stage has ended */
    private boolean stageEnded = false;

    /** Countdown after the last wave before the player leaves the stage */
    private byte bossTimer = 30;

    /** Flags saved to the record store: [0] items activated, [n] level n unlocked */
    public static byte[] unlockFlags = new byte[4];

    /** Pending SMS payment request */
    private static GameSession smsTask;

    /**
     * Loads the saved unlockFlags before anything reads them. A null result from accessRecord
     * keeps the default all-zero array.
     */
    public BubbleGame(GameMIDlet midlet) {
        super(midlet);
        loadMusic();
        // Each save of unlockFlags in the payment screens uses the same record name "zh".
        byte[] stored = GameData.accessRecord(true, null, "zh");
        if (stored != null) {
            unlockFlags = stored;
        }
        // Set in memory only. Because state 18 checks unlockFlags[theme] with theme equal to the
        // level just finished, the check after level 1 passes without payment. The array is
        // written back only when a purchase saves it.
        unlockFlags[1] = 1;
        loadRanking();
    }

    /**
     * Runs one frame of logic and drawing for the current state. Any exception ends only that
     * frame's work, and the finally block still clears pressedKeys.
     */
    public final void paint(Graphics g) {
        try {
            // Reset at the start of every frame, because item amount text narrows the clip to a
            // small box.
            g.setClip(0, 0, 240, 320);
            g.setFont(font);

            switch (getState()) {
                // Loading state: each frame loads one image group, indexed by loadStep, until
                // group 12 sets inited. On the frame after that, the run is reset to 3 lives and
                // score 0 and play moves to the stage intro.
                case 2: {
                    // Loading screen with progress bar
                    if (inited) {
                        // Reset so that a later loading pass starts again from group 0.
                        loadStep = 0;
                        hasSave = true;
                        // A fresh EnemyUnit serves as the player. initLevel later moves it to x
                        // -2000, y 8000 and sets frameIndex 5 so it flies in.
                        player = new EnemyUnit(-20, 80);
                        lives = 3;
                        score = 0;
                        // Stored one lower because the intro increments theme before initLevel.
                        // Example: GameData.stage 1 gives theme 0, the intro shows 1, and theme
                        // becomes 1 when the level starts.
                        theme = (byte) (GameData.stage - 1);
                        // Number of frames the stage intro (state 7) lasts.
                        frame = 5;
                        startTransition((byte) 7);
                        break;
                    }
                    // Groups 1, 5 and 8-11 have no case in loadImages, so those frames only
                    // advance the bar. Group 12 is loaded on the 13th frame, so the reset above
                    // runs on the 14th.
                    loadImages(loadStep++);
                    drawBackground(g, false);
                    g.setColor(0xFFFFFF);
                    // Progress bar - up to 10 groups of loading
                    g.fillRect(70, 100, Math.min(loadStep, (byte)10) * 10, 5);
                    break;
                }
                case GAME_LOGO:
                    drawSplash(g);
                    break;
                case GAME_MENU:
                    drawMenu(g);
                    break;
                case GAME_CONTINUE: {
                    // Menu, pause and bomb keys; a state change skips the rest of the frame
                    boolean runningStateChanged = false;
                    // At most one action runs per frame. Key 17 wins over key 18, which wins over
                    // key 9.
                    if (pressedKeys != 0) {
                        // Key 17 returns to the menu with menuIndex 1.
                        if (consumeKeyPress((byte) 17)) {
                            setState(GAME_MENU);
                            menuIndex = 1;
                            runningStateChanged = true;
                        } else if (consumeKeyPress((byte) 18)) {
                            setState((byte) 17);
                            runningStateChanged = true;
                        } else if (player.frameIndex == 4 && consumeKeyPress((byte) 9) && bombTimer == 0) {
                            if (bombs > 0) {
                                // 10 frames of bomb effect; the damage and the flash are handled
                                // further down.
                                bombTimer = 10;
                                bombs--;
                            } else {
                                setState((byte) 19);
                            }
                        }
                    }

                    if (!runningStateChanged) {

                    if (soundOn) playMusic();

                    // activeItems counts live player bullets here and is reused later to count
                    // items during drawing.
                    byte activeItems = 0;
                    for (int i = 0; i < playerBullets.length; i++) {
                        if (playerBullets[i] != null) {
                            playerBullets[i].update();
                            // frameIndex 0 marks a finished object in every pool updated here. The
                            // slot is nulled and the counter drops so that the count-based early
                            // exit stays correct.
                            if (playerBullets[i].frameIndex == 0) {
                                playerBullets[i] = null;
                                playerBulletCount--;
                            } else {
                                activeItems++;
                            }
                        }
                        // Example: with playerBulletCount 2 and live bullets in slots 0 and 3, the
                        // loop stops right after slot 3. With a count of 0, it stops after slot 0.
                        if (activeItems >= playerBulletCount) break;
                    }

                    byte activeBullets = 0;
                    for (int i = 0; i < enemyBullets.length; i++) {
                        if (enemyBullets[i] != null) {
                            enemyBullets[i].update();
                            if (enemyBullets[i].frameIndex == 0) {
                                enemyBullets[i] = null;
                                enemyBulletCount--;
                            } else {
                                activeBullets++;
                            }
                        }
                        if (activeBullets >= enemyBulletCount) break;
                    }

                    // Update enemies; the next wave starts when the last one is gone
                    byte activeEnemies = 0;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            enemies[i].update();
                            if (enemies[i].frameIndex == 0) {
                                enemies[i] = null;
                                // The wave advances only when the last enemy is removed after
                                // spawning has finished. If the final wave clears, waveIndex
                                // becomes mapData.length and initWave is skipped, which starts the
                                // exit countdown below.
                                if (--enemyCount == 0 && !spawning) {
                                    waveIndex++;
                                    if (waveIndex < mapData.length) {
                                        initWave(waveIndex);
                                    }
                                }
                            } else {
                                activeEnemies++;
                            }
                        }
                        // The update, draw and clear loops stop once they have counted as many
                        // live slots as the matching counter (playerBulletCount, enemyBulletCount,
                        // enemyCount, itemCount). Each counter must therefore equal the number of non-null
                        // slots in its pool, or later slots are skipped.
                        if (activeEnemies >= enemyCount) break;
                    }

                    // Spawn enemies according to the wave's timing table
                    if (spawning) {
                        // spawnDelay, taken from row 0 of the wave, counts down first. Only after
                        // it reaches zero do the groups start spawning.
                        if (spawnDelay == 0) {
                            // Row 0 is the wave header, so groups start at row 1. In each row, [0]
                            // is passed as the kind to spawnEnemy and spawnInterval, [1] is how
                            // many to spawn, [2] is spawnEnemy's second argument, and an optional
                            // [3] is a start delay.
                            for (int i = 1; i < waveLength; i++) {
                                // A group spawns when its countdown is zero and then reloads the
                                // countdown with its interval. The reload frame does not count
                                // down, so an interval of 10 spawns on group frames 0, 11, 22 and
                                // so on. Once the group's count is reached, the countdown stays at
                                // zero and the group does nothing more.
                                if (waveTimers[i][0] == 0) {
                                    if (waveTimers[i][2] < mapData[waveIndex][i][1]) {
                                        waveTimers[i][0] = waveTimers[i][1];
                                        waveTimers[i][2]++;
                                        spawnedCount++;
                                        spawnEnemy(mapData[waveIndex][i][0], mapData[waveIndex][i][2]);
                                    }
                                } else {
                                    waveTimers[i][0]--;
                                }
                            }
                            // Spawning stops once all groups together have reached
                            // totalSpawnCount. From then on, only enemy removal can advance the
                            // wave.
                            if (spawnedCount >= totalSpawnCount) {
                                spawning = false;
                            }
                        } else {
                            spawnDelay--;
                        }
                    }

                    // After the last wave the player leaves the stage
                    if (waveIndex == mapData.length) {
                        // initLevel sets bossTimer to 15, so a flying player is switched to
                        // frameIndex 5 fifteen frames after the last wave ends. State 5 moves the
                        // player right until it leaves the screen.
                        if (bossTimer == 0) {
                            if (player.frameIndex == 4) player.frameIndex = 5;
                        } else {
                            bossTimer--;
                        }
                    }

                    boolean roundTransitioned = false;
                    // fireTimer and invincibleTime tick down before the player logic, whatever the
                    // player's state.
                    if (fireTimer > 0) fireTimer--;
                    if (player.invincibleTime > 0) player.invincibleTime--;
                    switch (player.frameIndex) {
                        case 0: // dead
                            // deathTimer counts down while the player is dead. When it reaches zero,
                            // a life is spent. With no lives left, the revive purchase screen opens.
                            if (--deathTimer == 0) {
                                lives--;
                                if (lives == 0) {
                                    // State 20 offers revives for purchase. Declining it leads to
                                    // the game-over screen.
                                    setState((byte) 20);
                                } else {
                                    player = null;
                                    // The player is rebuilt as in the loading state, so its
                                    // position and fields come from the EnemyUnit constructor.
                                    player = new EnemyUnit(-20, 80);
                                }
                            }
                            break;
                        case 4: // alive - normal flight
                            // Up wins over down and left wins over right when both are held.
                            if (wasKeyPressed((byte) 11)) {
                                // x and y are drawn divided by 100, so these bounds keep the
                                // player between 35 and 285 px vertically and 10 and 230 px
                                // horizontally. The bound is tested before the step, so one step
                                // can pass it by up to player.speed.
                                if (player.y > 3500) player.y -= player.speed;
                            } else if (wasKeyPressed((byte) 13)) {
                                if (player.y < 28500) player.y += player.speed;
                            }
                            if (wasKeyPressed((byte) 10)) {
                                if (player.x > 1000) player.x -= player.speed;
                            } else if (wasKeyPressed((byte) 12)) {
                                if (player.x < 23000) player.x += player.speed;
                            }
                            // fireTimer is decremented at the top of each frame, so a shot fires
                            // every fireInterval frames. With fireInterval 3, the player shoots on
                            // frames 0, 3, 6 and so on.
                            if (fireTimer <= 0) {
                                player.shoot();
                                fireTimer = fireInterval;
                            }
                            // Each frame with the timer above zero damages every enemy in state 1
                            // and empties the enemyBullets pool. A press sets 10 and this same frame
                            // drops it to 9, so the bomb runs for 10 frames: up to 50 damage to an
                            // enemy that stays in state 1.
                            if (bombTimer > 0) {
                                // Bomb: hurt every active enemy and clear the enemy bullets
                                bombTimer--;
                                byte activeCount = 0;
                                for (int j = 0; j < enemies.length; j++) {
                                    if (enemies[j] != null) {
                                        if (enemies[j].frameIndex == 1) {
                                            damageEnemy(enemies[j], (byte) 5);
                                        }
                                        activeCount++;
                                    }
                                    // activeCount counts every live enemy, not only those in state
                                    // 1, so that the early exit matches enemyCount.
                                    if (activeCount >= enemyCount) break;
                                }
                                activeCount = 0;
                                for (int j = 0; j < enemyBullets.length; j++) {
                                    if (enemyBullets[j] != null) {
                                        enemyBullets[j] = null;
                                        activeCount++;
                                    }
                                    if (activeCount >= enemyBulletCount) break;
                                }
                                // Zeroed together with the emptied pool, so the counter keeps
                                // matching the number of non-null slots.
                                enemyBulletCount = 0;
                            }
                            break;
                        case 5: // entering or leaving the stage
                            // The bomb still counts down while entering or leaving the stage, but
                            // no damage is applied in this state.
                            if (bombTimer > 0) bombTimer--;
                            // Moves 5 px per frame to the right, with no key input.
                            player.x += 500;
                            // 26000 is 260 px, past the 240 px screen edge. Levels below
                            // GameData.lastStage go to the unlock check (18); the last level goes
                            // to the victory screen (12).
                            if (bossTimer == 0) {
                                if (player.x > 26000) {
                                    startTransition(theme < GameData.lastStage ? (byte) 18 : (byte) 12);
                                    roundTransitioned = true;
                                }
                            } else {
                                // Entry example: from x -2000 at 500 per frame, x first passes
                                // 6000 (reaching 6500) on the 17th frame, and control returns to
                                // the keys.
                                if (player.x > 6000) player.frameIndex = 4;
                            }
                            break;
                    }

                    // When a transition has started, the rest of this frame's item update and
                    // drawing is skipped.
                    if (!roundTransitioned) {

                        // activeParticles counts live items for the same count-based early exit as
                        // the other pools.
                        byte activeParticles = 0;
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] != null) {
                                items[i].update();
                                if (items[i].frameIndex == 0) {
                                    items[i] = null;
                                    itemCount--;
                                } else {
                                    activeParticles++;
                                }
                            }
                            if (activeParticles >= itemCount) break;
                        }

                        // Draws layers 0 and 1, and layer 2 only when it is not drawn in front of
                        // the sprites.
                        drawBackground(g);

                        // Rising background bubbles
                        for (int j = 0; j < bubblePositions.length; j++) {
                            // Bubbles drift left by randomInt(1, 3) each frame and rise by their
                            // size index plus 1, so small, middle and big bubbles rise 1, 2 and 3
                            // px per frame.
                            bubblePositions[j][0] -= randomInt(1, 3);
                            bubblePositions[j][1] -= bubblePositions[j][2] + 1;
                            // A bubble that leaves the top or left edge respawns at a new
                            // position, either at the bottom or at the right edge, chosen by the
                            // parity of a random number, with a new random size.
                            if (bubblePositions[j][0] < 0 || bubblePositions[j][1] < 0) {
                                if ((nextPositiveInt() % 2) == 0) {
                                    bubblePositions[j][0] = randomInt(80, 166);
                                    bubblePositions[j][1] = 320;
                                    bubblePositions[j][2] = nextPositiveInt() % 3;
                                } else {
                                    bubblePositions[j][0] = 240;
                                    bubblePositions[j][1] = randomInt(100, 320);
                                    bubblePositions[j][2] = nextPositiveInt() % 3;
                                }
                            }
                        }
                        for (int j = 0; j < bubblePositions.length; j++) {
                            g.drawImage(bubbleImages[bubblePositions[j][2]], bubblePositions[j][0], bubblePositions[j][1], Graphics.TOP | Graphics.LEFT);
                        }

                        // Draw items
                        activeItems = 0;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                PowerUp item = items[j];
                                // Items in frameIndex 2 show their amount as text instead of a
                                // sprite. The clip is narrowed to a 24x12 box at the item, and
                                // drawHud sets the full clip again.
                                if (item.frameIndex == 2) {
                                    // The text is placed item.height above the item's y, at screen
                                    // scale (divided by 100).
                                    g.setClip(item.x / 100, (item.y - item.height) / 100, 24, 12);
                                    // Alternates between red and yellow every frame, following
                                    // frameCount parity.
                                    g.setColor(frameCount % 2 == 0 ? 0xFF0000 : 0xFFFF00);
                                    g.drawString(String.valueOf(item.amount), item.x / 100, (item.y - item.height) / 100, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    // A PowerUp's flags selects one of the four item sprites.
                                    itemImages[item.flags].drawAt(g, item.x / 100, item.y / 100);
                                }
                                activeItems++;
                            }
                            if (activeItems >= itemCount) break;
                        }

                        drawEnemies(g);

                        // Bomb screen flash
                        // The flash shows only on even timer values after the decrement, so it
                        // appears at 8, 6, 4 and 2, with bomb frames 0, 1, 0, 1.
                        if (bombTimer > 0 && bombTimer % 2 == 0) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0x2E3192);
                            g.fillRect(0, 0, 240, 320);
                            // The background is filled with solid colour before the bomb image is
                            // drawn at the screen centre, so the flash frames hide the background
                            // layers.
                            bombEffect.drawFrame(bombTimer / 2 % 2, g, 120, 160);
                        }

                        // Player sprite, blinking while invincible
                        if (player.frameIndex != 0) {
                            // frameIndex 6 means the player is exploding and is drawn by
                            // drawActor. While invincible, even values of invincibleTime draw
                            // playerImage and odd values draw superPlayerImage.
                            if (player.invincibleTime == 0) {
                                if (player.frameIndex == 6) { drawActor(g, player); }
                                else { player.draw(g, playerImage); }
                            } else {
                                if (player.invincibleTime % 2 == 0) {
                                    player.draw(g, playerImage);
                                } else {
                                    player.draw(g, superPlayerImage);
                                }
                            }
                        }

                        drawBullets(g);

                        // Layer 2 over the sprites
                        if (layer2Hidden) {
                            g.setClip(0, 0, 240, 320);
                            drawLayer(g, 2);
                        }

                        // Drawn last, so the HUD covers everything else.
                        drawHud(g);

                    } // end if (!roundTransitioned)
                    }
                    break;
                }
                case 6:
                    // State 6 only scrolls and draws the background layers.
                    drawBackground(g);
                    break;
                case 7: {
                    // Stage intro
                    if (frame == 5) {
                        releaseImages();
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0x0FFFFF);
                        g.drawString(new StringBuffer("\u7b2c ").append(theme + 1).append(" \u5173").toString(),
                            120, 160, Graphics.BASELINE | Graphics.HCENTER);
                    }
                    // theme is incremented before initLevel, which indexes spawnTable by
                    // theme - 1. The intro text above therefore shows theme + 1, the number of the
                    // level about to start. The intro lasts 5 frames.
                    if (--frame == 0) { theme++; initLevel(); startTransition(GAME_CONTINUE); frame = 5; }
                    break;
                }
                case 8:
                    showHelp();
                    break;
                case 9:
                    drawOptions(g);
                    break;
                case GAME_COVER:
                    drawCover(g);
                    break;
                case 12: {
                    // Victory screen
                    if (frame == 5) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(GameScreen.loadImage("/win.png"), 0, 30, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0x00FF00);
                        g.drawString("按任意键继续", 120, 213, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (frame>0) frame--;
                    if (frame == 0 && pressedKeys != 0) {
                        // theme is reset for a new run, and the score upload offer (state 21)
                        // opens next.
                        theme = 0;
                        setState((byte) 21); menuIndex = 0;

                        frame=5;
                        break;
                    }
                    // frame equals 1 on exactly one paint, the one where it drops from 2, so
                    // GameData.getString(11) is drawn once over the screen.
                    if (frame == 1) {
                        g.setColor(0xFF0000);
                        g.drawString(GameData.getString(11), 120, 170, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                case GAME_TRANSITION:
                    drawTransition(g);
                    break;
                case GAME_RANKING:
                    drawRanking(g);
                    break;
                case GAME_INPUT_NAME:
                    drawNameEntry(g);
                    break;
                case 16: {
                    // Game over screen
                    if (frame == 5) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(GameScreen.loadImage("/gameover.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0x00FF00);
                        g.drawString("游戏失败……", 70, 40, Graphics.TOP | Graphics.LEFT);
                    }
                    if (frame>0) frame--;
                    if (frame == 0 && pressedKeys != 0) {
                        theme = 0;
                        setState((byte) 21); menuIndex = 0;

                        frame=5;
                        break;
                    }
                    if (frame == 1) {
                        g.setColor(0xFF0000);
                        g.drawString(GameData.getString(11), 75, 170, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                // --- SMS payment states ---
                case 17: { // activate item drops
                    // Each payment screen follows one pattern. With no smsTask, it shows the offer
                    // and key 18 declines. The left soft key in keyPressed creates smsTask. State
                    // 0 shows a waiting message, -1 applies the purchase, and any other value goes
                    // to the failure screen 22.
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    if (smsTask == null) {
                        g.setColor(0xFFFFFF);
                        g.drawString("\u60f3\u8981\u6fc0\u6d3b\u9053\u5177\u5417\uff1f", 120, 120, 65);
                        g.drawString("\u6fc0\u6d3b\u9053\u5177\u4ee5\u540e\uff0c\u602a\u7269\u5c06\u53ef", 120, 140, 65);
                        g.drawString("\u80fd\u6389\u843d\u5347\u7ea7\u548c\u52a0\u8840\u9053\u5177", 120, 160, 65);
                        g.drawString("资费1元（不含通讯费）", 120, 180, 65);
                        g.drawString("是", 10, 310, 36);
                        g.drawString("否", 230, 310, 40);
                        // Declining returns to state 5 without buying.
                        if (consumeKeyPress((byte) 18)) setState((byte) 5);
                    } else if (smsTask.state == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawString("通讯中请稍后", 120, 160, 33);
                    } else if (smsTask.state == -1) {
                        smsTask = null;
                        // The flag is saved at once. drawHud stops showing the activation hint
                        // while unlockFlags[0] is nonzero.
                        unlockFlags[0] = 1;
                        GameData.accessRecord(false, unlockFlags, "zh");
                        setState((byte) 5);
                    } else {
                        smsTask = null;
                        startTransition((byte) 22);
                        clearKeys();
                    }
                    break;
                }
                case 18: { // unlock the next level
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    // theme is still the level just finished. If that flag is already set, the
                    // next level's intro starts at once. After a successful purchase, the flag is
                    // set and saved, and the next frame takes this else branch.
                    if (unlockFlags[theme] == 0) {
                        if (smsTask == null) {
                            g.setColor(0xFFFFFF);
                            g.drawString("关卡未开启！", 120, 140, 65);
                            g.drawString("现在发送短信可以开启关卡", 120, 160, 65);
                            g.drawString("资费1元（不含通讯费）", 120, 180, 65);
                            g.drawString("是", 10, 310, 36);
                            g.drawString("否", 230, 310, 40);
                            // Declining goes to state 4 instead of the next level.
                            if (consumeKeyPress((byte) 18)) setState((byte) 4);
                        } else if (smsTask.state == 0) {
                            g.setColor(0xFFFFFF);
                            g.drawString("通讯中请稍后", 120, 160, 33);
                        } else if (smsTask.state == -1) {
                            smsTask = null;
                            unlockFlags[theme] = 1;
                            GameData.accessRecord(false, unlockFlags, "zh");
                        } else {
                            smsTask = null;
                            startTransition((byte) 22);
                            clearKeys();
                        }
                    } else {
                        startTransition((byte) 7);
                    }
                    break;
                }
                case 19: { // buy 6 bombs
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    if (smsTask == null) {
                        g.setColor(0xFFFFFF);
                        g.drawString("发送短信", 120, 140, 65);
                        g.drawString("补充6次技能", 120, 160, 65);
                        g.drawString("资费1元（不含通讯费）", 120, 180, 65);
                        g.drawString("是", 10, 310, 36);
                        g.drawString("否", 230, 310, 40);
                        if (consumeKeyPress((byte) 18)) setState((byte) 5);
                    } else if (smsTask.state == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawString("通讯中请稍后", 120, 160, 33);
                    } else if (smsTask.state == -1) {
                        smsTask = null;
                        // Adds six bombs. The HUD draws at most seven icons however many are held.
                        bombs += 6;
                        setState((byte) 5);
                    } else {
                        smsTask = null;
                        startTransition((byte) 22);
                        clearKeys();
                    }
                    break;
                }
                case 20: { // buy two revives
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    if (smsTask == null) {
                        g.setColor(0xFFFFFF);
                        g.drawString("发送短信", 120, 140, 65);
                        g.drawString("可以获得两次复活机会", 120, 160, 65);
                        g.drawString("资费1元（不含通讯费）", 120, 180, 65);
                        g.drawString("是", 10, 310, 36);
                        g.drawString("否", 230, 310, 40);
                        if (consumeKeyPress((byte) 18)) {
                            // Declining the revive offer ends the run on the game-over screen.
                            startTransition((byte) 16);
                            menuIndex = 0;
                        }
                    } else if (smsTask.state == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawString("通讯中请稍后", 120, 160, 33);
                    } else if (smsTask.state == -1) {
                        smsTask = null;
                        // Two lives with a fresh player. The HUD shows X1, because it counts spare
                        // lives beyond the current one.
                        lives = 2; player = null;
                        player = new EnemyUnit(-20, 80);
                        setState((byte) 5);
                    } else {
                        smsTask = null;
                        startTransition((byte) 22);
                        clearKeys();
                    }
                    break;
                }
                case 21: { // upload the score to the ranking
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    if (smsTask == null) {
                        g.setColor(0xFFFFFF);
                        g.drawString("想要上传你的分", 120, 140, 65);
                        g.drawString("数到排行榜吗？", 120, 160, 65);
                        g.drawString("资费1元（不含通讯费）", 120, 180, 65);
                        g.drawString("是", 10, 310, 36);
                        g.drawString("否", 230, 310, 40);
                        // Declining the upload records the score in the local ranking under a name.
                        if (consumeKeyPress((byte) 18)) { setState(GAME_INPUT_NAME); menuIndex = 0; }
                    } else if (smsTask.state == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawString("通讯中请稍后", 120, 160, 33);
                    } else if (smsTask.state == -1) {
                        // Score uploaded: refresh the local table with the returned entries
                        rankNames = new String[6];
                        rankScores = new int[6];
                        for (int i = 0; i < rankNames.length; i++) {
                            rankNames[i] = smsTask.entries[i].getLabel();
                            rankScores[i] = smsTask.entries[i].getValue();
                        }
                        saveRanking();
                        smsTask = null;
                        // State 14 follows both a successful upload and a failed one. A failed
                        // upload does not go to the failure screen 22.
                        setState((byte) 14);
                    } else {
                        smsTask = null;
                        setState((byte) 14);
                        clearKeys();
                    }
                    break;
                }
                case 22: {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xFFFFFF);
                    g.drawString("发送失败", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("按任意键返回主菜单", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    // Any key returns to the main menu.
                    if (pressedKeys != 0) setState(GAME_MENU);
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            pressedKeys = 0; // one key press per paint cycle
        }
    }

    // ========================================
    // Level initialization
    // ========================================

    private void initLevel() {
        // The player starts off screen left with 40 frames of invincibility and frameIndex 5, so
        // it flies in on its own. The counters are zeroed together with the pools below, which
        // keeps the count-based early exits valid.
        player.invincibleTime = 40;
        player.x = -2000;
        player.y = 8000;
        stageEnded = false;
        itemCount = 0;
        enemyCount = 0;
        enemyBulletCount = 0;
        playerBulletCount = 0;
        waveIndex = 0;
        // After the last wave, the player leaves 15 frames later.
        bossTimer = 15;
        player.frameIndex = 5;
        bombTimer = 0;

        // Clear object pools
        for (int i = 0; i < enemies.length; i++) enemies[i] = null;
        for (int i = 0; i < enemyBullets.length; i++) enemyBullets[i] = null;
        for (int i = 0; i < playerBullets.length; i++) playerBullets[i] = null;
        for (int i = 0; i < items.length; i++) items[i] = null;

        // Load wave data
        mapData = GameData.getLevelData(theme);
        // waveTimers gets as many rows as the longest wave, so any row index of any wave fits.
        // Example: waves of 3 and 5 rows give 5 timer rows. Row 0 is never used for timing.
        byte maxSubGroups = 0;
        for (int i = 0; i < mapData.length; i++) {
            if (mapData[i].length > maxSubGroups) maxSubGroups = (byte) mapData[i].length;
        }
        waveTimers = new byte[maxSubGroups][3];
        initWave(waveIndex);

        // Each spawnTable row holds [0] the flag for drawing layer 2 in front, then the y position
        // and scroll speed for layers 0, 1 and 2 in turn.
        layer2Hidden = GameData.spawnTable[theme - 1][0] == 1;

        // Initialize layer scroll data for this level
        layerScroll[0][0] = 0;
        layerScroll[0][1] = GameData.spawnTable[theme - 1][1];
        layerScroll[0][2] = GameData.spawnTable[theme - 1][2];
        layerScroll[1][0] = 0;
        layerScroll[1][1] = GameData.spawnTable[theme - 1][3];
        layerScroll[1][2] = GameData.spawnTable[theme - 1][4];
        layerScroll[2][0] = 0;
        layerScroll[2][1] = GameData.spawnTable[theme - 1][5];
        layerScroll[2][2] = GameData.spawnTable[theme - 1][6];

        loadImages();
        // Clears the previous level's special sprites, so only the current level's one stays
        // loaded.
        enemyImages[8] = null;
        enemyImages[9] = null;
        enemyImages[10] = null;
        // Level-specific enemy sprites
        switch (theme) {
            // Level 1 fills slot 9, level 2 slot 10 and level 3 slot 8. Any other level leaves all
            // three slots empty.
            case 1: enemyImages[9] = new Sprite2("/enemy9.png", 4, 51, 49); break;
            case 2: enemyImages[10] = new Sprite2("/enemy10.png", 4, 22, 32); break;
            case 3: enemyImages[8] = new Sprite2("/enemy8.png", 4, 22, 22); break;
        }
    }

    /** Reset wave spawn state - waveTimers[group] = {countdown, interval, spawned} */
    private void initWave(byte wave) {
        // Must run after waveTimers is sized. initLevel calls it for wave 0, and the enemy update
        // loop calls it for each later wave.
        spawning = true;
        spawnedCount = 0;
        // Row count including the header, so the group loops run from 1 to waveLength - 1.
        waveLength = (byte) mapData[wave].length;
        // Total spawn count of all groups (row 0 is the header)
        totalSpawnCount = 0;
        for (int i = 1; i < waveLength; i++) {
            // Example: groups with counts 3 and 2 give a total of 5. The sum is kept in a byte,
            // which holds at most 127.
            totalSpawnCount += mapData[wave][i][1];
        }
        // Delay before the wave starts spawning
        spawnDelay = mapData[wave][0][0];

        // Initialize each group's start delay and interval
        for (int i = 1; i < waveLength; i++) {
            if (mapData[wave][i].length == 4) {
                // The optional fourth value is in tens of frames: 3 gives a 30-frame start delay.
                // The cast to byte holds values only up to 12.
                waveTimers[i][0] = (byte) (mapData[wave][i][3] * 10);
            } else {
                waveTimers[i][0] = 0;
            }
            // Taken from the group's kind, which is the same value passed to spawnEnemy.
            waveTimers[i][1] = spawnInterval(mapData[wave][i][0]);
            waveTimers[i][2] = 0;
        }
    }

    /** Frames between two spawns of one wave group: small enemies come in a stream, the others alone */
    private static byte spawnInterval(int kind) {
        // Because the reload frame does not count down, 10 gives a spawn every 11 frames and 40 a
        // spawn every 41 frames.
        switch (kind) {
            case -1:
            case 0:
            case 1:
                return 10;
            default:
                return 40;
        }
    }

    // ========================================
    // Image loading, one group per loading step
    // ========================================

    private void loadImages(int group) {
        // Called with loadStep 0, 1, 2 and so on, one group per frame. Groups without a case load
        // nothing, and group 12 sets inited so paint stops loading.
        switch (group) {
            case 0: // Player images
                playerImage = new Sprite2("/player.png", 4, 18, 14);
                superPlayerImage = new Sprite2("/superplayer.png", 4, 18, 14);
                break;
            case 2: // Enemy sprites
                enemyImages[0] = new Sprite2("/enemy0.png", 4, 8, 9);
                enemyImages[1] = new Sprite2("/enemy1.png", 4, 8, 9);
                enemyImages[2] = new Sprite2("/enemy2.png", 4, 11, 17);
                enemyImages[3] = new Sprite2("/enemy3.png", 4, 11, 17);
                enemyImages[4] = new Sprite2("/enemy4.png", 4, 14, 9);
                enemyImages[5] = new Sprite2("/enemy5.png", 4, 17, 17);
                enemyImages[6] = new Sprite2("/enemy6.png", 4, 18, 11);
                enemyImages[7] = new Sprite2("/enemy7.png", 4, 18, 11);
                break;
            case 3: // Background bubbles
                bubbleImages[0] = loadImage("/smallbubble.png");
                bubbleImages[1] = loadImage("/middlebubble.png");
                bubbleImages[2] = loadImage("/bigbubble.png");
                // Initial bubbles are scattered over the screen before the first play frame moves
                // them.
                for (int j = 0; j < bubblePositions.length; j++){
                    bubblePositions[j][0] = randomInt(10, 166);
                    bubblePositions[j][1] = randomInt(0, 320);
                    bubblePositions[j][2] = nextPositiveInt() % 3;
                }
                break;
            case 4: // Bullet sprites
                bulletImages[0] = new Sprite2("/playerbullet1.png", 2, 9, 6);
                bulletImages[1] = new Sprite2("/playerbullet2.png", 2, 10, 10);
                bulletImages[2] = new Sprite2("/playerbullet3.png", 2, 18, 10);
                bulletImages[3] = new Sprite2("/bullet_missile.png", 3, 19, 5);
                bulletImages[4] = new Sprite2("/enemy_bullet1.png", 2, 3, 3);
                bulletImages[5] = new Sprite2("/enemy_bullet2.png", 2, 3, 3);
                bulletImages[6] = new Sprite2("/enemy_bullet3.png", 2, 5, 5);
                bulletImages[7] = new Sprite2("/enemy_bullet4.png", 4, 7, 7);
                bulletImages[8] = new Sprite2("/enemy_bullet5.png", 4, 7, 7);
                bulletImages[9] = new Sprite2("/enemy_bullet6.png", 3, 7, 7);
                bulletImages[10] = new Sprite2("/enemy_bullet7.png", 3, 9, 9);
                break;
            case 6: // Item sprites
                itemImages[0] = new Sprite2("/addhp.png", 4, 9, 9);
                itemImages[1] = new Sprite2("/addbomb.png", 4, 8, 8);
                itemImages[2] = new Sprite2("/lvup.png", 4, 8, 8);
                itemImages[3] = new Sprite2("/addscore.png", 6, 9, 9);
                break;
            case 7: // Effects and HUD images
                burstEffect = new Sprite2("/burst.png", 6, 16, 16);
                // hurtEffect is an inherited field, filled here with the other effects.
                hurtEffect = new Sprite2("/hurt.png", 4, 12, 12);
                bombEffect = new Sprite2("/bomb.png", 2, 52, 50);
                hpFrameImage = loadImage("/hpframe.png");
                bombIconImage = loadImage("/havebomb.png");
                photoImage = loadImage("/photo.png");
                break;
            case 12: // Mark init complete
                inited = true;
                break;
        }
    }

    // ========================================
    // Drawing
    // ========================================

    /** Draws the background layers; layer 2 only when it is not drawn in front. */
    private void drawBackground(Graphics g) {
        // Layers 0 and 1 are drawn first, so later layers and sprites appear on top of them.
        drawLayer(g, 0);
        drawLayer(g, 1);
        if (!layer2Hidden) {
            drawLayer(g, 2);
        }
    }

    /** Draw a single horizontally scrolling layer */
    private void drawLayer(Graphics g, int index) {
        // A layer with no image is skipped.
        if (backgroundImages[index] == null) return;

        // Speed 0 marks a fixed layer, drawn at (scrollX, scrollY) without changing scrollX.
        if (layerScroll[index][2] == 0) {
            // Fixed layer
            g.drawImage(backgroundImages[index], layerScroll[index][0], layerScroll[index][1], Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Advance scroll
        layerScroll[index][0] -= layerScroll[index][2];
        if (layerScroll[index][0] <= -240) {
            layerScroll[index][0] = 0;
        }

        // Draw primary and wrapped segment
        g.drawImage(backgroundImages[index], layerScroll[index][0], layerScroll[index][1], Graphics.TOP | Graphics.LEFT);
        // While shifted left, a second copy 240 px to the right fills the gap at the right edge.
        if (layerScroll[index][0] < 0) {
            g.drawImage(backgroundImages[index], layerScroll[index][0] + 240, layerScroll[index][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEnemies(Graphics g) {
        // Counts drawn enemies so the loop can stop once it reaches enemyCount, like the update
        // loops.
        byte drawn = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                // Exploding enemies are drawn by drawActor, which also moves them to frameIndex 0
                // when the explosion ends.
                if (enemies[i].frameIndex == 6) { // exploding
                    drawActor(g, enemies[i]);
                } else {
                    // An enemy's pattern (flags) indexes enemyImages directly.
                    enemies[i].draw(g, enemyImages[enemies[i].flags]);
                }
                drawn++;
            }
            if (drawn >= enemyCount) break;
        }
    }

    private void drawBullets(Graphics g) {
        // Player bullets are drawn first and enemy bullets after, so enemy bullets appear on top.
        byte drawn = 0;
        for (int i = 0; i < playerBullets.length; i++) {
            if (playerBullets[i] != null) {
                // Both pools draw with bulletImages, indexed by the projectile's type (flags).
                playerBullets[i].draw(g, bulletImages[playerBullets[i].flags]);
                drawn++;
            }
            if (drawn >= playerBulletCount) break;
        }
        drawn = 0;
        for (int i = 0; i < enemyBullets.length; i++) {
            if (enemyBullets[i] != null) {
                enemyBullets[i].draw(g, bulletImages[enemyBullets[i].flags]);
                drawn++;
            }
            if (drawn >= enemyBulletCount) break;
        }
    }

    /** HUD: health bar, score, bombs, item hint, portrait and lives. */
    private void drawHud(Graphics g) {
        // 3 px per point of player.power. healthBar trails behind it, losing 1 px per frame.
        // Example: a drop from 60 to 45 px shows a red segment 15 px wide that disappears over 15
        // frames.
        int barWidth = player.power * 3;
        g.setClip(0, 0, 240, 320);
        // Health bar
        g.setColor(0x00FF00);
        g.fillRect(21, 305, barWidth, 7);
        // Score with shadow
        g.setColor(0xFF0000);
        // Red text drawn one pixel right of yellow text gives the score a shadow.
        g.drawString(String.valueOf(score), 230, 7, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xFFFF00);
        g.drawString(String.valueOf(score), 229, 7, Graphics.TOP | Graphics.RIGHT);
        // Recently lost health shrinks one pixel per frame
        if (healthBar > barWidth) {
            g.setColor(0xFF0000);
            g.fillRect(barWidth + 21, 305, healthBar - barWidth, 7);
            healthBar--;
        }
        if (bombs > 0) {
            // Icons start at x 85 and are 13 px apart. The break after j = 6 limits the display to
            // seven icons.
            for (int j = 0; j < bombs; j++) {
                g.drawImage(bombIconImage, 85 + j * 13, 303, Graphics.TOP | Graphics.LEFT);
                if (j >= 6) break;
            }
        } else {
            g.setColor(0xFF0000);
            g.drawString("购买技能", 85, 303, Graphics.TOP | Graphics.LEFT);
        }
        // Activate-item hint, hidden once items are activated
        if (unlockFlags[0] == 0) {
            g.setColor(0xFFFFFF);
            g.drawString("激活道具", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.drawImage(hpFrameImage, 0, 290, Graphics.TOP | Graphics.LEFT);
        g.drawImage(photoImage, 1, 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        // The HUD shows the spare lives beyond the current one.
        g.drawString("X" + (lives > 0 ? lives - 1 : 0), 17, 7, Graphics.TOP | Graphics.LEFT);
    }

    // ========================================
    // Explosion animation
    // ========================================

    /** Large enemies explode at several points; others use a single burst. */
    private void drawActor(Graphics g, EnemyUnit actor) {
        // Enemies with flags 8, 9 and 10 explode at several offsets over 50 frames. Any other
        // actor, including the player, plays burstEffect once, one frame per paint. Reaching
        // frameIndex 0 removes an enemy from its pool; for the player, it starts the death
        // countdown in paint.
        switch (actor.flags) {
            case 8:
                drawActorParts(g, new int[][] {{-13,-11},{8,-8},{-7,8},{10,11}}, actor);
                break;
            case 9:
                drawActorParts(g, new int[][] {{-4,-12},{-28,-11},{5,-33},{25,-8},{16,14},{2,17},{-27,7}}, actor);
                break;
            case 10:
                drawActorParts(g, new int[][] {{-2,-15},{2,0},{-9,15},{3,19}}, actor);
                break;
            default:
                // phase is the burst frame to show and is drawn at the actor's screen position.
                burstEffect.drawFrame(actor.phase, g, actor.x / 100, actor.y / 100);
                actor.phase++;
                if (actor.phase == burstEffect.frameCount) {
                    actor.frameIndex = 0;
                }
                
        }
    }
    
    private void drawActorParts(Graphics g, int[][] parts, EnemyUnit actor) {
    	// The body flickers while bursts play at each offset
    	if (actor.phase % 2 == 0) {
    		actor.draw(g, enemyImages[actor.flags]);
    	}
    	for (int j = 0; j < parts.length; j++) {
    		// The offset added to phase staggers the bursts. Example: at phase 3 with four
    		// offsets, the burst frames are 3, 4, 0 and 1.
    		burstEffect.drawFrame((actor.phase + j) % 5, g,  actor.x / 100 + parts[j][0],  actor.y / 100+ parts[j][1]);
    	}
    	actor.phase ++;
    	// Ends after 50 frames, whatever the number of offsets.
    	if (actor.phase == 50) {
    		actor.frameIndex = 0;
    	}
    }

    protected final void keyPressed(int keyCode) {
        // In payment states 17-20, the left soft key (-6) creates a new GameSession and calls
        // start(). State 21 instead calls startAt(score, 1). Every key is then passed on to
        // super.keyPressed.
        switch (getState()) {
            case 17:
            case 18:
            case 19:
            case 20:
                if (keyCode == -6) { // left soft key confirms the payment
                    smsTask = new GameSession();
                    smsTask.start();
                }
                break;
            case 21:
                if (keyCode == -6) {
                    smsTask = new GameSession();
                    smsTask.startAt(score, 1);
                }
                break;
        }

        super.keyPressed(keyCode);
    }

    protected final void hideNotify() {
        // In the five payment states, the inherited hideNotify is skipped, so hiding the screen
        // while a session runs leaves the screen's state untouched. Other states defer to the
        // inherited handler.
        switch (getState()) {
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                return;
        }
        super.hideNotify();
    }
}
