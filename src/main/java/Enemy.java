/**
 * Simulates one level enemy: its tile start, movement, firing, capture in a shot and on-screen
 * visibility, all chosen by the integer type. The constructor turns a tile cell into pixel start
 * coordinates, and place() must be called next to build the sprite, work out the patrol bounds for
 * walking types and add the sprite to the canvas enemy list. After that, update() runs once per
 * frame against shared canvas state such as player position, tile map, camera and view offsets. It
 * returns false once a death or impact animation ends, a projectile leaves the view, or any
 * exception is thrown. Shooting types create new type-10 Enemy objects as projectiles through
 * fireProjectile, and attachTo and takeDamage change the state that update() reads.
 */
public class Enemy {

    public int type;
    public int xPos;
    public int yPos;
    public int column;
    public int row;
    /**
     * Vertical position to drift back to one pixel per frame after release from a shot; -1 means
     * no drift is pending.
     */
    public int targetY = -1;
    /**
     * 0 means moving or looking left and 1 means right; walking sprite sequences are numbered to
     * match, so facing is often added to a base sequence.
     */
    public int facing = 0;
    BubbleBoostCanvas world;
    public boolean onScreen = false;
    public boolean ready = true;
    public boolean latched = false;
    public boolean bonusSpawned = false;
    public boolean alerted;
    /**
     * Patrol bounds in pixels, set only by place() for types 0, 1, 4 and 11.
     */
    int minX;
    int maxX;
    /**
     * Vertical speed of types 2 and 3 while airborne, capped at 6 pixels per frame.
     */
    int vy;
    int startX;
    int startY;
    public AnimatedSprite sprite;
    public AnimatedSprite bubbleSprite;
    int dx;
    int dy;
    public Shot bubbleShot;
    /**
     * Counts update() calls; setCrouch resets it for type 11 so that the crouch-to-attack delay
     * can be timed.
     */
    long frame;
    long startFrame;
    /**
     * Frame when type 1 first lined up with the player; -1 means it is not counting.
     */
    long idleSince = -1;
    /**
     * Lowered by takeDamage; update() only reads it for type 11, where 0 starts the death
     * sequence.
     */
    public int health = 15;
    /**
     * Frames left before the next shot; fireProjectile sets it and the shooting block counts it
     * down.
     */
    int cooldown = 0;
    // Per-type movement speed in pixels per frame
    int[] speeds = {1, 2, 4, 2, 2, 0, 1, 0, 0, 1, 0, 1};
    // Projectile sprite frame used when this enemy type fires
    int[] attackFrames = {0, 0, 2, 0, 0, 0, 1, 0, 3, 4, 0, 4};
    public boolean trapped;
    public boolean fast;
    public boolean crouching;
    int screenX;
    int screenY;

    /**
     * Start position is the left edge of the column and the bottom of the cell, so column 3 and
     * row 2 with 16-pixel tiles give (48, 48). Exceptions are swallowed, which leaves the position
     * fields at 0.
     */
    public Enemy(BubbleBoostCanvas world, int type, int column, int row) {
        try {
            this.world = world;
            this.type = type;
            this.column = column;
            this.row = row;
            this.xPos = this.startX = column * world.tileW;
            this.yPos = this.startY = (row + 1) * world.tileH;
        } catch (Exception e) {
        }

    }

    /**
     * Must run before update(), hide() or reset(), since they all use the sprite created here. The
     * sprite stays hidden until updateVisibility finds it near the view.
     */
    public void place() {
        int col = this.column;

        try {
            this.sprite = new AnimatedSprite(this.world.enemySprites[this.type]);
        } catch (Exception e) {
        }

        // Only types 0, 1, 4 and 11 walk along platforms and need minX and maxX.
        if (this.type < 5 && this.type != 3 && this.type != 2 || this.type == 11) {
            this.onScreen = false;

            // Walk left to the edge of the platform the enemy stands on
            int searching = 1;
            // Stops at the first column where the cell under the enemy is not a platform tile or
            // is bubbleMinTile, or where one of the three rows from row-2 to row (clamped at 0)
            // holds a tile strictly inside the platform range. That column is the blocking one.
            while (searching != 0) {
                for (int offset = 0; offset < 3; ++offset) {
                    if (this.world.levelCells[col + (this.row + 1) * this.world.mapCols] < this.world.platformMinTile || this.world.levelCells[col + (this.row + 1) * this.world.mapCols] > this.world.platformMaxTile || this.world.levelCells[col + Math.max(0, this.row - 2 + offset) * this.world.mapCols] > this.world.platformMinTile && this.world.levelCells[col + Math.max(0, this.row - 2 + offset) * this.world.mapCols] < this.world.platformMaxTile || this.world.levelCells[col + (this.row + 1) * this.world.mapCols] == this.world.bubbleMinTile) {
                        searching = 0;
                        break;
                    }
                }

                if (searching != 0) {
                    --col;
                }
            }

            // The column where the search stopped is blocked, so the bound begins at the next
            // column plus half the sprite width: blocking column 4 with 16-pixel tiles and a
            // 20-pixel frame gives 64+16+10 = 90.
            this.minX = (col + 1) * this.world.tileW + this.sprite.frameWidth() / 2;
            // Restores the start column so the rightward search starts from the enemy again and
            // not from the left edge.
            col = this.column;

            // Walk right to the other edge of the platform
            searching = 1;
            while (searching != 0) {
                for (int offset = 0; offset < 3; ++offset) {
                    if (this.world.levelCells[col + (this.row + 1) * this.world.mapCols] < this.world.platformMinTile || this.world.levelCells[col + (this.row + 1) * this.world.mapCols] > this.world.platformMaxTile || this.world.levelCells[col + Math.max(0, this.row - 2 + offset) * this.world.mapCols] > this.world.platformMinTile && this.world.levelCells[col + Math.max(0, this.row - 2 + offset) * this.world.mapCols] < this.world.platformMaxTile || this.world.levelCells[col + (this.row + 1) * this.world.mapCols] == this.world.bubbleMinTile) {
                        searching = 0;
                        break;
                    }
                }

                if (searching != 0) {
                    ++col;
                }
            }

            // Here the column where the search stopped is the blocked one on the right, so the
            // bound is the last pixel before it minus half the width: column 10 gives 160-1-10 =
            // 149.
            this.maxX = col * this.world.tileW - 1 - this.sprite.frameWidth() / 2;
            // The enemy starts out facing the player.
            if (this.world.playerX < this.xPos) {
                this.facing = 0;
            } else {
                this.facing = 1;
            }
        }

        this.sprite.setVisible(false);
        this.sprite.setSequence(0);
        this.sprite.setPosition(this.xPos, this.yPos);
        // The collision box covers the whole first frame.
        this.sprite.defineCollisionRectangle(0, 0, this.sprite.frameWidth(), this.sprite.frameHeight());
        this.world.addToList(this.world.enemyListId, this.sprite);
        // The sprite is in the list but not shown; updateVisibility calls show() once it comes
        // within range.
        this.onScreen = false;
    }

    private void patrol() {
        // Type 11 does not walk while playing sequences above 3, that is its hit, death and attack
        // animations.
        if (this.type != 11 || this.sprite.getSequence() <= 3) {
            // Type 10 only moves on odd frames.
            if (this.type != 10 || this.frame % 2L != 0L) {
                if (this.facing == 0) {
                    // Speed doubles when fast (released from a shot) or crouching. The position is
                    // not clamped, so it can lie up to one step past the bound before the turn.
                    this.xPos -= this.speeds[this.type] * (!this.fast && !this.crouching ? 1 : 2);
                    if (this.xPos < this.minX) {
                        this.turnRight();
                    }
                } else {
                    this.xPos += this.speeds[this.type] * (!this.fast && !this.crouching ? 1 : 2);
                    if (this.xPos > this.maxX) {
                        this.turnLeft();
                    }
                }

            }
        }
    }

    private void turnRight() {
        this.facing = 1;
        // Type 11 uses sequences 2 and 3 for crouched walking, so crouching adds 2 to the facing.
        this.sprite.setSequence(this.facing + (this.type == 11 && this.crouching ? 2 : 0));
    }

    private void turnLeft() {
        this.facing = 0;
        this.sprite.setSequence(this.facing + (this.type == 11 && this.crouching ? 2 : 0));
    }

    /**
     * Restores the start position and the left-facing sequence and clears the captured state;
     * health, cooldown and the frame count are left as they are.
     */
    public void reset() {
        this.trapped = false;
        this.xPos = this.startX;
        this.yPos = this.startY;
        this.sprite.setPosition(this.xPos, this.yPos);
        this.turnLeft();
    }

    /**
     * With trapped true the enemy snaps to the shot and remembers its old height in targetY. The
     * shot's timer and flag are set, and startFrame begins the 120-frame escape timer in update().
     * With false the shot argument is not used; the stored bubbleShot is queued for removal
     * instead.
     */
    public void attachTo(boolean trapped, Shot shot, AnimatedSprite bubbleSprite) {
        if (trapped) {
            this.targetY = this.yPos;
            this.sprite.setPosition(this.xPos = shot.x, this.yPos = shot.y);
            this.bubbleSprite = bubbleSprite;
            this.bubbleShot = shot;
            shot.fired = true;
            shot.timer = 0;
            this.startFrame = this.frame;
        } else {
            this.sprite.setSequence(0);
            this.facing = 0;
            this.world.pendingShotRemovals.addElement(this.bubbleShot);
        }

        // A released enemy moves at double speed from then on.
        this.fast = !trapped;
        this.trapped = trapped;
    }

    public boolean update(long time) {
        try {
            ++this.frame;
            if (this.trapped) {
                if (this.type != 0) {
                    // Non-zero types shake in place for 120 frames after capture. Only the sprite
                    // is offset by a random amount from GameApp.nextRandom(3) minus 1, so xPos and
                    // yPos stay at the capture point.
                    if (this.frame - this.startFrame < 120L) {
                        this.sprite.setPosition(this.xPos - 1 + GameApp.nextRandom(3), this.yPos - 1 + GameApp.nextRandom(3));
                        // The bubble stays solid up to frame 84 after capture and then blinks,
                        // three frames shown and three hidden, until release at frame 120.
                        this.bubbleSprite.setVisible(this.frame - this.startFrame <= 84L || this.frame % 6L >= 3L);
                        this.bubbleSprite.setPosition(this.sprite.getX(), this.sprite.getY());
                    } else {
                        this.attachTo(false, null, null);
                    }
                } else {
                    // A captured type 0 never times out here; it is finished once a sequence of 2
                    // or higher has played to its end.
                    this.sprite.setPosition(this.xPos, this.yPos);
                    this.sprite.update(time);
                    if (this.type == 0 && this.sprite.getSequence() >= 2 && this.sprite.isFinished()) {
                        return false;
                    }
                }

                this.updateVisibility();
                return true;
            }

            // Runs whether or not the enemy is on screen, so an enemy released off screen still
            // returns to its earlier height.
            if (this.targetY != -1) {
                if (this.yPos != this.targetY) {
                    this.yPos += this.yPos < this.targetY ? 1 : -1;
                } else {
                    this.targetY = -1;
                }
            }

            // All other behaviour, including movement, only runs while the enemy is within the
            // visible margin.
            if (this.onScreen) {
                this.sprite.update(time);
                if (this.type == 9) {
                    // For type 9, sequences 2 and 3 are the attack. When an attack finishes it
                    // returns to the idle sequence for its facing; when idle, it turns toward the
                    // player's x.
                    if (this.sprite.getSequence() == 2 + this.facing && this.sprite.isFinished()) {
                        this.sprite.setSequence(this.facing);
                    } else if (this.sprite.getSequence() == 0 && this.sprite.getX() < this.world.playerX) {
                        this.facing = 1;
                        this.sprite.setSequence(1);
                    } else if (this.sprite.getSequence() == 1 && this.sprite.getX() > this.world.playerX) {
                        this.facing = 0;
                        this.sprite.setSequence(0);
                    }
                }

                if (this.type == 11) {
                    // At zero health type 11 switches once to death sequence 6 or 7 and then does
                    // nothing else until that sequence finishes.
                    if (this.health == 0 && this.sprite.getSequence() != 6 + this.facing) {
                        this.sprite.setSequence(6 + this.facing);
                        return true;
                    }

                    if (this.sprite.getSequence() == 6 + this.facing) {
                        if (this.sprite.isFinished()) {
                            return false;
                        }

                        return true;
                    }

                    // After sequence 4 or 5 ends, the enemy stands up and turns toward the player.
                    if (this.sprite.getSequence() == 4 + this.facing && this.sprite.isFinished()) {
                        this.setCrouch(false);
                        if (this.world.playerX < this.xPos) {
                            this.turnLeft();
                        } else {
                            this.turnRight();
                        }
                    }

                    if (this.sprite.getSequence() >= 2 && this.sprite.getSequence() <= 3) {
                        // setCrouch reset frame to 0, so the attack sequence 8 or 9 starts 12
                        // updates after the crouch began.
                        if (this.frame == 12L) {
                            this.sprite.setSequence(8 + this.facing);
                        }
                    } else if (this.sprite.getSequence() >= 8 && this.sprite.getSequence() <= 9 && this.sprite.isFinished()) {
                        // When the attack ends it fires, stands up and turns left if the player is
                        // to the right, or right otherwise.
                        this.fireProjectile();
                        this.setCrouch(false);
                        if (this.world.playerX > this.xPos) {
                            this.turnLeft();
                        } else {
                            this.turnRight();
                        }
                    }
                }

                if (this.type == 1 || this.type == 0 || this.type == 11) {
                    // Counts as not level with the player unless playerY lies above the bottom and
                    // below the top (type 11 uses half its height). With yPos 100 and a 20-pixel
                    // frame, playerY from 81 to 101 counts as level.
                    if (this.yPos - this.sprite.frameHeight() / (this.type == 11 ? 2 : 1) >= this.world.playerY || this.yPos < this.world.playerY - 1) {
                        this.alerted = true;
                        this.setCrouch(false);
                    } else {
                        if (this.alerted) {
                            if (this.type == 0) {
                                // Coming back level with the player gives type 0 a 24-frame delay
                                // before it may shoot.
                                this.cooldown = 24;
                            }

                            this.alerted = false;
                        }

                        if (this.type == 1) {
                            // Type 1 turns toward cameraX, not playerX, and it does not turn
                            // toward a side where it is already at its bound.
                            if (this.world.cameraX > this.xPos) {
                                if (this.facing != 1 && this.xPos < this.maxX) {
                                    this.turnRight();
                                }
                            } else if (this.facing != 0 && this.xPos > this.minX) {
                                this.turnLeft();
                            }
                        } else if (this.type != 11) {
                            if (this.world.playerX > this.xPos) {
                                if (this.facing != 1 && this.xPos < this.maxX) {
                                    this.turnRight();
                                }
                            } else if (this.facing != 0 && this.xPos > this.minX) {
                                this.turnLeft();
                            }
                        } else {
                            // If the player is within half the frame width minus 2 while type 11
                            // crouches in a walking sequence, it plays sequence 4 or 5 for the
                            // side the player is on.
                            if (Math.abs(this.world.playerX - this.xPos) < this.sprite.frameWidth() / 2 - 2 && this.crouching && this.sprite.getSequence() < 4) {
                                this.sprite.setSequence(4 + (this.world.playerX > this.xPos ? 1 : 0));
                            }

                            if (this.facing == 0 && this.world.playerX < this.xPos || this.facing == 1 && this.world.playerX > this.xPos) {
                                this.setCrouch(true);
                            }
                        }
                    }
                }

                // Types 5 and 6 act only in the first 33 frames of each 64-frame cycle and keep
                // their last height for the other 31.
                if (this.type >= 5 && this.type <= 6 && this.frame % 64L < 33L) {
                    int phase = (int) (this.frame % 64L);
                    if (this.type == 6) {
                        if (this.facing == 0) {
                            this.xPos -= this.speeds[this.type];
                        } else {
                            this.xPos += this.speeds[this.type];
                        }
                    }

                    // The cycle begins on sequence 1; at phase 32 it goes back to sequence 0 and
                    // reverses facing, so type 6 moves back and forth on alternate cycles.
                    if (phase == 0) {
                        this.sprite.setSequence(1);
                    } else if (phase == 32) {
                        this.sprite.setSequence(0);
                        if (this.facing == 0) {
                            this.facing = 1;
                        } else {
                            this.facing = 0;
                        }
                    }

                    // Bob along a sine arc over the first half of each 64-frame cycle
                    this.yPos = this.startY - this.world.sineTable[phase * 4] * 40 / 127;
                }

                if (this.type == 0 || this.type == 2 || this.type == 6 || this.type == 8 || this.type == 9) {
                    if (this.cooldown != 0) {
                        --this.cooldown;
                    } else if ((Math.abs(this.yPos - this.world.playerY) <= this.sprite.frameHeight() || this.type == 6 || this.type == 8) && Math.abs(this.world.playerX - this.xPos) < 6 * this.world.tileW && (this.world.playerX < this.xPos && this.facing == 0 || this.world.playerX > this.xPos && this.facing == 1 || this.type == 6)) {
                        if (this.type == 9) {
                            // Type 9 first switches to its attack sequence and waits until
                            // getFrameCount() reaches 4 before firing, which spreads the shot over
                            // several updates.
                            if (this.sprite.getSequence() != 2 + this.facing) {
                                this.sprite.setSequence(2 + this.facing);
                                return true;
                            }

                            if (this.sprite.getFrameCount() < 4) {
                                return true;
                            }
                        }

                        this.fireProjectile();
                    }
                }

                if (this.type == 8 || this.type == 7) {
                    // Types 7 and 8 step one pixel per axis toward the player, using the player's
                    // horizontal centre.
                    if (this.world.playerX + this.world.playerW / 2 < this.xPos) {
                        this.dx = -1;
                    } else {
                        this.dx = 1;
                    }

                    if (this.world.playerY < this.yPos) {
                        this.dy = -1;
                    } else {
                        this.dy = 1;
                    }

                    if (this.frame % 5L == 0L && this.type == 8) {
                        // Every fifth frame type 8 adds 2 minus nextRandom(5) to each axis.
                        this.dx += 2 - GameApp.nextRandom(5);
                        this.dy += 2 - GameApp.nextRandom(5);
                    }

                    // Any step that would leave the map on an axis is cancelled for that axis.
                    if (this.yPos + this.dy < 0) {
                        this.dy = 0;
                    }

                    if (this.yPos + this.dy + this.sprite.frameHeight() > this.world.mapHeight) {
                        this.dy = 0;
                    }

                    if (this.xPos + this.dx < 0) {
                        this.dx = 0;
                    }

                    if (this.xPos + this.dx + this.sprite.frameWidth() > this.world.mapWidth) {
                        this.dx = 0;
                    }

                    if (this.type == 7 && (this.dx != 0 || this.dy != 0)) {
                        if (Math.abs(this.dx) > Math.abs(this.dy) && this.dy != 0) {
                            this.dx *= Math.abs(this.dx) / Math.abs(this.dy);
                        } else if (Math.abs(this.dy) > Math.abs(this.dx) && this.dx != 0) {
                            this.dy *= Math.abs(this.dy) / Math.abs(this.dx);
                        }
                    }

                    int startRow = (this.yPos + this.dy) / this.world.tileH;

                    // Stop if any tile covered by the sprite at the new position is solid
                    for (int rowOffset = 0; rowOffset < this.sprite.frameHeight() / this.world.tileH + 1 && (this.dx != 0 || this.dy != 0); ++rowOffset) {
                        for (int colOffset = 0; colOffset < this.sprite.frameWidth() / this.world.tileW + 1; ++colOffset) {
                            int baseCol = (this.xPos + this.dx) / this.world.tileW;
                            // With tileW 16 and mapCols 20, a next x of 40 and start row 3 with
                            // rowOffset 1 give cell 4*20 + 2 + colOffset.
                            int cellIndex = (startRow + rowOffset) * this.world.mapCols + baseCol + colOffset;
                            if (this.world.levelCells[cellIndex] >= this.world.platformMinTile && this.world.levelCells[cellIndex] <= this.world.platformMaxTile) {
                                this.dy = 0;
                                this.dx = 0;
                                break;
                            }
                        }
                    }

                    this.xPos += this.dx;
                    this.yPos += this.dy;
                    // Sequences 0 and 1 follow the horizontal direction of the last move.
                    if (this.dx < 0 && this.facing != 0) {
                        this.sprite.setSequence(0);
                        this.facing = 0;
                    } else if (this.dx > 0 && this.facing != 1) {
                        this.sprite.setSequence(1);
                        this.facing = 1;
                    }
                } else if (this.type == 10) {
                    int frameIndex = this.sprite.getSequence();
                    // The projectile moves while its tile is inside the layer and not a platform;
                    // an impact sequence of 5 or more keeps this branch. Otherwise it switches to
                    // the impact sequence frameIndex+5.
                    if (this.xPos / this.world.tileW < this.world.levelLayer.getColumns() && this.yPos / this.world.tileH < this.world.levelLayer.getRows() && (this.world.levelLayer.getCell(this.xPos / this.world.tileW, this.yPos / this.world.tileH) < this.world.platformMinTile || this.world.levelLayer.getCell(this.xPos / this.world.tileW, this.yPos / this.world.tileH) > this.world.platformMaxTile || this.sprite.getSequence() >= 5)) {
                        if (frameIndex == 0 || frameIndex == 2 || frameIndex == 3 || (frameIndex == 4)) {
                            if (this.facing == 0) {
                                this.xPos -= 4;
                            } else {
                                this.xPos += 4;
                            }
                        } else if (frameIndex == 1 || frameIndex == 3) {
                            // Sequence 1 homes: a new projectile starts with dx and dy at 0, so on
                            // its first frame it takes a velocity of ±3 per axis toward the camera
                            // point. It then keeps that velocity once within 3 tiles of the
                            // player, and latched keeps it afterwards.
                            if (BubbleBoostCanvas.isqrt(Math.abs(this.world.playerX - this.xPos) * Math.abs(this.world.playerX - this.xPos) + Math.abs(this.world.playerY - this.yPos) * Math.abs(this.world.playerY - this.yPos)) <= 3 * this.world.tileW && (this.dx != 0 || this.dy != 0) || this.latched) {
                                if (frameIndex == 1) {
                                    this.latched = true;
                                }
                            } else {
                                this.dx = this.world.cameraX > this.xPos ? 3 : -3;
                                this.dy = this.world.cameraY > this.yPos ? 3 : -3;
                            }

                            this.xPos += this.dx;
                            this.yPos += this.dy;
                        }
                    } else {
                        this.sprite.setSequence(frameIndex + 5);
                    }

                    // The projectile is finished when its impact sequence has played out.
                    if (frameIndex > 4 && this.sprite.isFinished()) {
                        return false;
                    }
                } else if (this.type <= 4 || this.type == 11) {
                    if (this.type != 3 && this.type != 2) {
                        if (this.type == 1) {
                            // Type 1 patrols as usual unless it is on the side given by
                            // world.facing and between 10 pixels above the player and one frame
                            // height below.
                            if (this.xPos > this.world.playerX && this.world.facing == 0 || this.xPos < this.world.playerX && this.world.facing == 1 || this.yPos - this.world.playerY < -10 || this.yPos - this.world.playerY > this.sprite.frameHeight()) {
                                if (this.sprite.getSequence() != this.facing) {
                                    this.sprite.setSequence(this.facing);
                                }

                                this.idleSince = -1;
                                this.patrol();
                            } else if (this.yPos - this.world.playerY >= -10 && this.yPos - this.world.playerY <= this.sprite.frameHeight()) {
                                // Once lined up, it keeps patrolling for 10 more frames and then
                                // stands still in sequence 3 or 4.
                                if (this.frame - this.idleSince < 10L || this.idleSince == -1) {
                                    if (this.idleSince == -1) {
                                        this.idleSince = this.frame;
                                    }

                                    this.patrol();
                                } else if (this.sprite.getSequence() != 3 + this.facing) {
                                    this.sprite.setSequence(3 + this.facing);
                                }
                            }
                        } else {
                            this.idleSince = -1;
                            this.patrol();
                        }
                    } else {
                        // Types 2 and 3 walk off ledges instead of turning at them.
                        int bottomRow = this.world.mapHeight / this.world.tileH;
                        // The enemy is airborne while its cell is inside the map rows and is 0 or
                        // above the platform range.
                        if (this.yPos / this.world.tileH < bottomRow && (this.world.levelLayer.getCell(this.xPos / this.world.tileW, this.yPos / this.world.tileH) > this.world.platformMaxTile || this.world.levelLayer.getCell(this.xPos / this.world.tileW, this.yPos / this.world.tileH) == 0)) {
                            if (this.ready) {
                                int scanRow = this.yPos / this.world.tileH;
                                boolean platformBelow = true;

                                // Look down the column for a platform before dropping
                                while (platformBelow) {
                                    int cell;
                                    // The downward scan gives up at the map bottom, on a negative
                                    // cell, on a bounce tile, or on anything from spikeMinTile to
                                    // springMaxTile; the first platform tile found means a
                                    // landing.
                                    if (scanRow == bottomRow || (cell = this.world.levelLayer.getCell(this.xPos / this.world.tileW, scanRow)) < 0 || cell >= this.world.bounceMinTile && cell <= this.world.bounceMaxTile || cell >= this.world.spikeMinTile && cell <= this.world.springMaxTile) {
                                        platformBelow = false;
                                        break;
                                    }

                                    if (cell >= this.world.platformMinTile && cell <= this.world.platformMaxTile) {
                                        break;
                                    }

                                    ++scanRow;
                                }

                                if (platformBelow) {
                                    this.ready = false;
                                    // With a landing below, type 3 starts falling at 1 pixel per
                                    // frame while type 2 hops first. With vy -3 its steps are -3,
                                    // -2, -1, 0, 1 and so on, capped at 6.
                                    this.vy = this.type == 3 ? 1 : -3;
                                } else {
                                    // With no landing it turns back and steps away from the edge.
                                    this.vy = 0;
                                    if (this.facing == 0) {
                                        this.turnRight();
                                        this.xPos += this.speeds[this.type] * (this.fast ? 2 : 1);
                                    } else {
                                        this.turnLeft();
                                        this.xPos -= this.speeds[this.type] * (this.fast ? 2 : 1);
                                    }
                                }
                            }

                            this.yPos += this.vy;
                            this.vy = Math.min(6, this.vy + 1);
                        } else {
                            int tileCol = this.xPos / this.world.tileW;
                            if (this.facing == 0) {
                                // On ground it turns at the map edge or where the tile one row up
                                // in the next column is a platform, which acts as a wall.
                                if (tileCol == 0 || this.world.levelLayer.getCell(tileCol - 1, this.yPos / this.world.tileH - 1) >= this.world.platformMinTile && this.world.levelLayer.getCell(tileCol - 1, this.yPos / this.world.tileH - 1) <= this.world.platformMaxTile) {
                                    this.turnRight();
                                }
                            } else if (tileCol == this.world.mapCols - 1 || this.world.levelLayer.getCell(tileCol + 1, this.yPos / this.world.tileH - 1) >= this.world.platformMinTile && this.world.levelLayer.getCell(tileCol + 1, this.yPos / this.world.tileH - 1) <= this.world.platformMaxTile) {
                                this.turnLeft();
                            }

                            this.ready = true;
                            // Snaps to the top of the tile, so with 16-pixel tiles a yPos of 103
                            // becomes 96.
                            this.yPos = this.yPos / this.world.tileH * this.world.tileH;
                            if (this.facing == 0) {
                                this.xPos -= this.speeds[this.type] * (this.fast ? 2 : 1);
                            } else {
                                this.xPos += this.speeds[this.type] * (this.fast ? 2 : 1);
                            }
                        }
                    }
                }
            }

            this.updateVisibility();
            // A projectile is finished as soon as it leaves the visible margin.
            if (this.type == 10 && !this.onScreen) {
                return false;
            } else {
                this.sprite.setPosition(this.xPos, this.yPos);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike updateVisibility, this also takes the sprite out of the canvas enemy list.
     */
    public void hide() {
        this.onScreen = false;
        this.sprite.setVisible(false);
        this.world.removeFromList(this.world.enemyListId, this.sprite);
    }

    /**
     * Health never falls below 0. While some remains, the enemy faces the player and crouches. The
     * count left is returned, so 15 hits from full health give 0.
     */
    public int takeDamage() {
        if (this.health > 0) {
            --this.health;
        }

        if (this.health > 0) {
            if (this.world.playerX < this.xPos) {
                this.turnLeft();
            } else {
                this.turnRight();
            }

            this.setCrouch(true);
        }

        return this.health;
    }

    private void setCrouch(boolean crouch) {
        if (crouch != this.crouching) {
            // The sequence is only changed while a walking sequence is showing (below 2 standing,
            // below 4 crouched), so attack, hit and death animations are not cut off.
            if (this.sprite.getSequence() < 2 * (this.crouching ? 2 : 1)) {
                this.sprite.setSequence(this.facing + (crouch ? 2 : 0));
            }

            this.crouching = crouch;
            if (this.type == 11) {
                this.frame = 0L;
            }
        }

    }

    private void fireProjectile() {
        int spawnX;
        // The projectile starts half a frame width in front of the enemy, at mid height, or at the
        // top for type 2.
        if (this.facing == 0) spawnX = this.xPos - this.sprite.frameWidth() / 2;
        else spawnX = this.xPos + this.sprite.frameWidth() / 2;
        int spawnY = this.yPos - this.sprite.frameHeight() / (this.type == 2 ? 1 : 2);
        if (this.type == 9) {
            spawnY = this.yPos - this.sprite.frameHeight() + this.world.tileH;
        }
        // The constructor takes a tile cell, so the start point snaps to the grid: spawnX 75 and
        // spawnY 70 with 16-pixel tiles give column 4 and row 4, placed at (64, 80).
        Enemy projectile = new Enemy(this.world, 10, spawnX / this.world.tileW, spawnY / this.world.tileH);
        projectile.facing = this.facing;
        projectile.place();
        // The projectile is shown at once instead of waiting for a visibility check.
        projectile.show();
        projectile.sprite.setSequence(this.attackFrames[this.type]);
        this.world.enemies.addElement(projectile);
        this.cooldown = this.type == 9 ? 50 : 25;
        this.world.playSound(1, 201);
    }

    private void show() {
        this.onScreen = true;
        this.sprite.setPosition(this.xPos, this.yPos);
        this.sprite.setVisible(true);
    }

    private void updateVisibility() {
        // Uses the sprite centre in screen space and keeps the enemy active within 30 pixels
        // outside the canvas. With a width of 240, screenX from -29 to 269 counts as on screen.
        this.screenX = this.xPos + this.world.viewOffsetX + (this.sprite.frameWidth() >> 1);
        this.screenY = this.yPos + this.world.viewOffsetY + (this.sprite.frameHeight() >> 1);
        if (this.screenX > -30 && this.screenX < this.world.getWidth() + 30 && this.screenY > -30 && this.screenY < this.world.getHeight() + 30) {
            if (!this.onScreen) {
                this.show();
            }
        } else if (this.onScreen) {
            // Hiding here leaves the sprite in the canvas list, so it can be shown again later.
            this.onScreen = false;
            this.sprite.setVisible(false);
        }

    }
}
