/*
 * Models a ship whose position, size and speeds are in hundredths of a pixel and which is drawn at
 * x/100, y/100. Each constructor sets flags before calling loadStats. loadStats reads the size,
 * damage, power, one gun offset and the shot Cell from tables keyed by flags. update runs once per
 * frame: it moves the unit along a script chosen by kind and paced by timer, spawns shots into
 * GameScreen.enemyBullets and checks contact with GameScreen.player. upgradeWeapon and shoot read
 * the shared GameScreen.weapon code and fill GameScreen.playerBullets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy unit sprite.
 *
 */
public final class EnemyUnit extends Sprite {

	/** Unit kind identifier. */
	private byte kind;

	/** Primary projectile pattern. */
	private Cell[] attackPatterns;

	/** Health points. */
	public short power;

	/** Pattern execution state. */
	public byte phase;

	/** Frame counter. */
	public byte invincibleTime;

	/** Movement per key step, in hundredths of a pixel. */
	public short speed = 300;

	/** Displayed score value. */
	public int score;

	/** Number of shots per volley. */
	private byte volleySize;

	/** Remaining shots in the current volley. */
	private byte shotsLeft;

	/** Shot origin X offsets. */
	private short[] gunX;

	/** Shot origin Y offsets. */
	private short[] gunY;

	/** Patterns timer counter. */
	private short timer;

	/**
	 * Flags 100 makes loadStats pick the 7x11 entry with power 20 and its gun ahead at (+900,
	 * +200), so the health bar starts at 20 * 3 = 60. It also resets the shared weapon, bomb and
	 * fire-timing state and gives 40 frames of invincibility.
	 */
	public EnemyUnit(int type, int level) {
		x = -2000;
		y = 8000;
		flags = 100;
		GameScreen.weapon = 0;
		loadStats();
		frameIndex = 5;
		GameScreen.healthBar = (byte) (power * 3);
		GameScreen.bombs = 3;
		GameScreen.deathTimer = 20;
		invincibleTime = 40;
		GameScreen.fireTimer = 0;
		GameScreen.fireInterval = 4;
	}

	/**
	 * Initialises a new enemy unit sprite.
	 */
	public EnemyUnit(int kind, byte pattern) {
		timer = 0;
		this.kind = (byte) kind;
		flags = pattern;
		frameIndex = 1;
		// loadStats must run before the lines below, which read power, volleySize and width;
		// pattern 2 gives power 15 and so a score of 150.
		loadStats();
		this.score = power * 10;
		shotsLeft = volleySize;
		switch (kind) {
		case -1:
		case 0:
		case 1:
			// Units that spawn in the lower half (y above 16000) get an upward offsetY from -300
			// to 0, the others a downward one, replacing the 0 set by loadStats.
			x = 26000;
			this.y = GameScreen.randomInt(40, 270) * 100;
			if (this.y > 16000) {
				offsetY = (short) GameScreen.randomInt(-300, 0);
			} else {
				offsetY = (short) GameScreen.randomInt(0, 300);
			}
			break;
		case 10:
			// A negative timer makes update run the entrance: 20 frames of 300 each, which is 60
			// pixels to the left.
			timer = -20;
			// Starts past x 24000 by the unit's width; pattern 9, with width 4000, starts at
			// 28000.
			x = 24000 + this.width;
			y = GameScreen.randomInt(40, 270) * 100;
			break;
		case 21:
			timer = -20;
			x = 24000 + this.width;
			y = 26700;
			break;
		case 22:
			timer = -20;
			x = 24000 + this.width;
			y = 16000;
			break;
		case 23:
			timer = -20;
			x = 26000;
			y = 16000;
			break;
		}
	}

	public final void draw(Graphics g, Sprite2 img) {
		switch (this.flags) {
		case 2:
		case 3:
			img.drawAnimated(g, this.x / 100, this.y / 100, 3);
			break;
		default:
			img.drawAt(g, this.x / 100, this.y / 100);
			break;
		}
	}

	private void loadStats() {
		try {
			// With a volley size of 0, shotsLeft starts at 0, so kinds 0, 1 and -1 never fire with
			// pattern 4.
			if (this.flags == 4) {
				volleySize = 0;
			} else {
				volleySize = 2;
			}
			phase = 0;
			int[] entry = null;
			// width, height, offsetX, offsetY, damage, power,
			// then pairs of shot origin x/y offsets
			switch (flags) {
			case 0:
				entry = new int[]{6, 8, 4, 0, 4, 10, -6, 0};
				break;
			case 1:
				entry = new int[]{6, 8, 4, 0, 10, 10, -6, 0};
				break;
			case 2:
				entry = new int[]{7, 14, 4, 0, 10, 15, -7, -9};
				break;
			case 3:
				entry = new int[]{7, 14, 4, 0, 10, 20, -7, -9};
				break;
			case 4:
				entry = new int[]{11, 8, 4, 0, 10, 25, -6, 0};
				break;
			case 5:
				entry = new int[]{11, 14, 4, 0, 10, 30, -10, 5};
				break;
			case 6:
				entry = new int[]{16, 7, 3, 0, 10, 40, -15, 0};
				break;
			case 7:
				entry = new int[]{16, 7, 3, 0, 10, 40, -15, 0};
				break;
			case 8:
				entry = new int[]{18, 18, 3, 0, 10, 600, -5, 10};
				break;
			case 9:
				entry = new int[]{40, 24, 3, 0, 10, 700, -34, 0};
				break;
			case 10:
				entry = new int[]{14, 27, 3, 0, 10, 800, -16, -11};
				break;
			case 100:
				entry = new int[]{7, 11, 5, 5, 10, 20, 9, 2};
				break;
			}
			// Table sizes and offsets are in pixels and are scaled by 100 here. A flags value with
			// no case leaves entry null; the catch below then handles the exception, and the stats
			// from here on stay unset.
			this.width = (short) (entry[0] * 100);
			this.height = (short) (entry[1] * 100);
			this.offsetX = (short) (entry[2] * 100);
			this.offsetY = (short) (entry[3] * 100);
			this.damage = (byte) entry[4];
			this.power = (short) (entry[5]);
			// Every entry holds 8 values, so count is (8 - 6) / 2 = 1 gun.
			int count = (entry.length - 6) / 2;
			gunX = new short[count];
			gunY = new short[count];
			for (int i = 0; i < count; i++) {
				gunX[i] = (short) (entry[6 + (i << 1)] * 100);
				gunY[i] = (short) (entry[7 + (i << 1)] * 100);
			}

			byte[][] mapped = null;
			switch (flags) {
			case 0:
				mapped = new byte[][]{{5, 6, 6}};
				break;
			case 1:
				mapped = new byte[][]{{4, 4, 6}};
				break;
			case 2:
				mapped = new byte[][]{{6, 4, 6}};
				break;
			case 3:
				mapped = new byte[][]{{6, 4, 6}};
				break;
			case 4:
				mapped = new byte[][]{{0, 0, 0}};
				break;
			case 5:
				mapped = new byte[][]{{6, 4, 6}};
				break;
			case 6:
				mapped = new byte[][]{{7, 6, 6}};
				break;
			case 7:
				mapped = new byte[][]{{7, 6, 6}};
				break;
			case 8:
				mapped = new byte[][]{{8, 8, 7}};
				break;
			case 9:
				mapped = new byte[][]{{9, 10, 7}};
				break;
			case 10:
				mapped = new byte[][]{{10, 12, 7}};
				break;
			case 100:
				mapped = new byte[][]{{0, 10, 12}};
				break;
			default:
				mapped = new byte[][]{{(byte) GameScreen.randomInt(4, 8), 4, 7}};
			}
			this.attackPatterns = new Cell[mapped.length];
			for (int i = 0; i < mapped.length; i++) {
				attackPatterns[i] = new Cell(mapped[i][0], mapped[i][1], mapped[i][2]);
			}
		} catch (Exception ex) {
			System.out.println("Load unit data error.");
		}
	}

	public final void update() {
		// Frame index 0 is set when the unit leaves the screen; in frame 0 or 6 the unit does not
		// move, fire or collide.
		if (frameIndex == 6) {
			return;
		}
		if (frameIndex == 0) {
			return;
		}
		switch (kind) {
		case 0:
		case 1:
		case -1:
			x -= offsetX;
			y += offsetY;
			// On average one frame in ten tries a shot, and each shot fired uses up one of
			// shotsLeft.
			if (GameScreen.nextPositiveInt() % 10 == 0) {
				if (shotsLeft > 0) {
					fireAt(kind == 0 ? 180 : -1);
					shotsLeft--;
				}
			}
			if (isOutside(7)) {
				frameIndex = 0;
			}
			timer++;
			break;
		case 10:
			if (timer < 0) {
				// entrance
				x -= 300;
			} else {
				// Every 10 ticks the unit picks a vertical step of 200 toward the player's y.
				if (timer % 10 == 0) {
					if (y < GameScreen.player.y) {
						offsetY = 200;
					} else {
						offsetY = -200;
					}
				}
				y += offsetY;
				if (timer % 12 == 0) {
					switch (flags) {
					case 6:
						fireAt(-1);
						break;
					case 7:
						fireAngles(new int[]{180, 225, 135});
						break;
					}
				}
			}
			// 120 is a multiple of both 10 and 12, so wrapping the timer here keeps both cadences
			// in step.
			if (++timer == 120) {
				timer = 0;
			}
			break;
		case 21:
			// Over the 260-tick script, 50 ticks at -200 and 50 ticks at +200 in x, plus 25 ticks
			// up and 25 ticks down by 300, cancel out, so the unit ends where it began.
			if (timer < 0) {
				// entrance
				x -= 300;
			} else if (timer >= 0 && timer < 50) {
				if (timer % 12 == 0) {
					fireAt(-1);
				}
			} else if (timer >= 60 && timer < 67) {
				x -= 200;
				// The angle rises by 30 per tick, from 180 at tick 60 to 360 at tick 66.
				fireAt(180 + ((timer - 60) * 30));
			} else if (timer >= 67 && timer < 73) {
				x -= 200;
				fireAt(180 + ((132 - timer) * 30));
			} else if (timer >= 80 && timer < 130) {
				if (timer % 12 == 0) {
					fireAt(-1);
				}
			} else if (timer >= 145 && timer < 152) {
				x -= 200;
				fireAt(180 + ((timer - 145) * 30));
			} else if (timer >= 152 && timer < 158) {
				x -= 200;
				fireAt(180 + ((302 - timer) * 30));
			} else if (timer >= 160 && timer < 184) {
				x -= 200;
				if (timer % 10 == 0) {
					fireAt(-1);
				}
			} else if (timer >= 190 && timer < 215) {
				x += 200;
				y -= 300;
			} else if (timer == 220) {
				// radial attacks
				fireAngles(null);
			} else if (timer >= 225 && timer < 250) {
				x += 200;
				y += 300;
			} else if (timer == 260) {
				// The timer is then incremented below, so later cycles restart at tick 1.
				timer = 0;
			}
			timer++;
			break;
		case 22:
			if (timer < 0) {
				// entrance
				x -= 300;
			} else {
				if (timer < 120) {
					if (timer % 10 == 0) {
						if (y < GameScreen.player.y) {
							offsetY = 200;
						} else {
							offsetY = -200;
						}
					}
					y += offsetY;
					if (timer % 12 == 0) {
						switch (GameScreen.nextPositiveInt() % 2) {
						case 0:
							fireAt(-1);
							break;
						case 1:
							fireAngles(new int[]{180, 120, 240, 210, 150});
							break;
						}
					}
				} else if (timer >= 120 && timer < 140) {
					// The dash goes 20 ticks left and 20 ticks right at 500, a net of zero. The
					// arcs run from 30 up to 300 at tick 138, then from 330 down to 60 at tick
					// 158.
					x -= 500;
					if (timer % 2 == 0) {
						fireArc(30, true, 15, 120);
					}
				} else if (timer >= 140 && timer < 160) {
					x += 500;
					if (timer % 2 == 0) {
						fireArc(330, false, 15, 140);
					}
				}
			}
			if (++timer == 170) {
				timer = 0;
			}
			break;
		case 23:
			if (timer < 0) {
				// entrance
				x -= 300;
			} else if (timer >= 10 && timer < 25) {
				fireArc(90, true, 45, 10);
			} else if (timer >= 30 && timer < 45) {
				// Each of the 15-tick moves is cancelled by a later one, so the 218-tick script
				// ends at its start.
				y -= 300;
			} else if (timer >= 50 && timer < 100) {
				if (timer % 12 == 0) {
					fireAt(-1);
				}
			} else if (timer >= 100 && timer < 115) {
				x -= 200;
				y += 300;
			} else if (timer == 118 || timer == 130) {
				// radial attacks
				fireAngles(null);
			} else if (timer >= 135 && timer < 150) {
				x += 200;
				y += 300;
			} else if (timer >= 150 && timer < 200) {
				if (timer % 12 == 0) {
					fireAt(-1);
				}
			} else if (timer >= 200 && timer < 215) {
				y -= 300;
			} else if (timer == 218) {
				timer = 0;
			}
			timer++;
			break;
		}
		// The player takes this unit's damage unless invincible, and this unit takes the player's
		// damage unless a bomb timer is running.
		if (frameIndex == 1) {
			if (GameScreen.player.frameIndex == 0 || GameScreen.player.frameIndex == 6) {
				return;
			}
			if (collidesWith(GameScreen.player)) {
				if (GameScreen.player.invincibleTime == 0) {
					GameScreen.damagePlayer(this.damage);
				}
				if (GameScreen.bombTimer == 0) {
					GameScreen.damageEnemy(this, GameScreen.player.damage);
				}
			}
		}
	}

	/**
	 * The angle is angleRef plus (timer - cycle) * speed, or minus it when not flipped.
	 */
	private void fireArc(int angleRef, boolean flipped, int speed, int cycle) {
		if (flipped) {
			fireAt(((timer - cycle) * speed) + angleRef);
		} else {
			fireAt(angleRef - ((timer - cycle) * speed));
		}
	}

	/**
	 * Each shot's slot search starts at the index the previous shot took, so one volley scans the
	 * array once; a null list fires 8 shots, 45 degrees apart.
	 */
	private void fireAngles(int[] angles) {
		int rt = 0;
		if (angles != null) {
			for (int i = 0; i < angles.length; i++) {
				rt = fireAt(angles[i], rt);
			}
		} else {
			fireAt(315, fireAt(270, fireAt(225, fireAt(180, fireAt(135, fireAt(90, fireAt(45, fireAt(0, 0))))))));
		}
	}

	public final void upgradeWeapon(boolean cancelled) {
		// The tens digit holds the family and the units digit a level from 0 to 2: family 0 levels
		// up, and family 1 drops to family 0, so 11 becomes 1.
		switch (GameScreen.weapon / 10) {
		case 0:
			if (GameScreen.weapon % 10 < 2) {
				GameScreen.weapon++;
			}
			break;
		case 1:
			GameScreen.weapon -= 10;
			break;
		}
		GameScreen.spreadStep = 0;
		switch (GameScreen.weapon / 10) {
		case 0:
			GameScreen.fireInterval = 4;
			switch (GameScreen.weapon % 10) {
			case 2:
				attackPatterns[0].kind = 2;
				attackPatterns[0].damage = 15;
				break;
			case 1:
				attackPatterns[0].kind = 1;
				attackPatterns[0].damage = 13;
				break;
			}
			break;
		case 1:
			switch (GameScreen.weapon % 10) {
			case 2:
				attackPatterns[0].damage = 15;
				attackPatterns[0].kind = 0;
				GameScreen.fireInterval = 2;
				break;
			case 1:
				attackPatterns[0].damage = 13;
				attackPatterns[0].kind = 0;
				GameScreen.fireInterval = 3;
				break;
			}
			break;
		}
	}

	public final void shoot() {
		// Family 1 at level 2 walks spreadStep 0 to 4 as 0, 1, 2, 1, 0, which gives the angles
		// 355, 360, 365, 360, 355.
		switch (GameScreen.weapon / 10) {
		case 0:
			spawnPlayerShot(0, 0, 0);
			break;
		case 1:
			switch (GameScreen.weapon % 10) {
			case 1:
				spawnPlayerShot(0, 355 + (GameScreen.spreadStep * 5), 0);
				GameScreen.spreadStep++;
				if (GameScreen.spreadStep == 3) {
					GameScreen.spreadStep = 0;
				}
				break;
			case 2:
				spawnPlayerShot(0, 355 + (GameScreen.spreadStep < 3 ? GameScreen.spreadStep : 4 - GameScreen.spreadStep) * 5, 0);
				GameScreen.spreadStep++;
				if (GameScreen.spreadStep == 5) {
					GameScreen.spreadStep = 0;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Returns the slot it filled, or the array length when every slot is full.
	 */
	private int spawnPlayerShot(int mode, int angle, int param) {
		int i;
		for (i = 0; i < GameScreen.playerBullets.length; i++) {
			if (GameScreen.playerBullets[i] == null) {
				GameScreen.playerBullets[i] = new Projectile(x + gunX[0] + Sprite.getMuzzleOffset(attackPatterns[0].kind),
						y + gunY[0],
						attackPatterns[0].kind, attackPatterns[0].damage, attackPatterns[0].speed, angle, true);
				GameScreen.playerBulletCount++;
				break;
			}
		}
		return i;
	}

	private int fireAt(int ref) {
		return spawnShot(0, 0, ref, 0);
	}

	private int fireAt(int ref, int start) {
		return spawnShot(0, 0, ref, start);
	}

	/**
	 * Searches from start and subtracts the muzzle offset where the player version adds it.
	 */
	private int spawnShot(int mode, int param, int ref, int start) {
		int i;
		for (i = start; i < GameScreen.enemyBullets.length; i++) {
			if (GameScreen.enemyBullets[i] == null) {
				GameScreen.enemyBullets[i] = new Projectile(x + gunX[0] - Sprite.getMuzzleOffset(attackPatterns[0].kind), y +
						gunY[0], attackPatterns[0].kind, attackPatterns[0].damage, attackPatterns[0].speed,
						ref, false);
				GameScreen.enemyBulletCount++;
				break;
			}
		}
		return i;
	}
}
