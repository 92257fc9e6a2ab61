/*
 * Holds one animated game object whose position, velocity and acceleration are 8.8 fixed-point
 * values, with pixels obtained by shifting right 8. load fills it from a 19-byte level record.
 * setAnimation and changeState then take frames, hitbox and starting motion from the tile set of
 * the current state. Each call to update moves the object through the tile map in sub-tile steps,
 * resolving walls, floors, ceilings and slopes, then runs extra logic for states 0 and 1. draw
 * renders each part of the current frame with flips and rotations and advances the animation while
 * play is running. Collision code reads hitboxes, so computeBounds must run after every frame or
 * facing change.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

	/**
	 * Added to velocityY at the end of each update; cleared when a fall ends on ground, and
	 * reloaded by setAnimation.
	 */
	private int accelerationY;
	/**
	 * flags[0] mirrors X for drawing, motion and hitbox; flags[1] mirrors Y motion and drawing;
	 * while flags[3] is false update returns at once.
	 */
	public boolean[] flags;
	public int positionY;
	public int positionX;
	public int velocityX;
	public int velocityY;
	/**
	 * Index into the tile set's frames and hitbox table; -1 hides the object and stops update and
	 * animation.
	 */
	private int mFrame;
	/**
	 * Calls counted on the current animation step; a negative value freezes the animation.
	 */
	private byte mFrameDelay;
	/**
	 * Selects the tile set from World.tileSets and the behaviour branches in update; changeState
	 * mirrors it into World.states.
	 */
	public int mSpriteState;
	/**
	 * Step within the current animation, wrapped to 0 after the last step.
	 */
	private int mCurrStateFrame;
	public int mAnimation = 1;
	/**
	 * Filled by load from the level number for states 2 to 8.
	 */
	private int[] mVelocities;
	private int[] mVelocitiesI;
	/**
	 * Plus or minus 44, negative while flags[0] is set; recomputed by load, setFlipped and
	 * changeState.
	 */
	public int mSpritePositionOffset = 44;
	public int mJumpVel = -34;
	private int accelerationX;
	private boolean mIsInAir;
	/**
	 * Counts down by one per active update call.
	 */
	private int mInvincibilityCountdown;
	public int mRemovalTimer;
	private boolean mSpareFlag = false;
	public boolean mIsActive = false;
	private int[] mBehaviorTimers;
	/**
	 * Decremented before any activity check, so it keeps running while the object is inactive or
	 * off screen.
	 */
	private int mCannonCountdown;
	/**
	 * Patrol limits in fixed point, enforced in update only when both are positive.
	 */
	private int mMinPosX;
	private int mMaxPosX;
	/**
	 * Tile types found on each side during the last move; -1 means that side was not touched and
	 * still needs a probe.
	 */
	private int mLeftTileType;
	private int mRightTileType;
	private int mCeilingTileType;
	private int mGroundTileType;
	private TileSet mTileSet;
	/**
	 * Parameters from the level record; their meaning depends on state and animation, e.g. state 1
	 * uses them as destination level, facing and position or as dialog ids.
	 */
	public int[] mTrackedData;
	/**
	 * Pixel offsets from the position: left, top, right, bottom.
	 */
	private int[] hitboxes;
	/**
	 * Record number within the level data; slot 0 is the object that the rest of the code treats
	 * as World.sprites[0].
	 */
	public int mIndex;

	public Sprite() {
		mVelocities = new int[4];
		mBehaviorTimers = new int[32];
		flags = new boolean[4];
		hitboxes = new int[4];
		mVelocitiesI = new int[4];
		mTrackedData = new int[4];
	}

	/**
	 * Clears motion, flags, hitbox and animation but keeps mIndex, mTrackedData, patrol limits and
	 * timers; mTileSet becomes null, so load must run before draw or update.
	 */
	public final void reset()
	{
		mTileSet = null;
		positionX = 0;
		positionY = 0;
		velocityX = 0;
		velocityY = 0;
		accelerationX = 0;
		accelerationY = 0;
		for (int j = 0; j < 4; j++) {
			flags[j] = false;
			hitboxes[j] = 0;
			mVelocitiesI[j] = 0;
		}

		mFrame = 0;
		mFrameDelay = 0;
		mAnimation = -1;
		mCurrStateFrame = 0;
		mSpriteState = 0;
		mIsInAir = false;
		mInvincibilityCountdown = 0;
	}

	public final void load(byte data[], int offset) {
		// Records are 19 bytes: 3 single bytes, 2 skipped, 2 single bytes and 6 unsigned shorts (3
		// + 2 + 2 + 12).
		mIndex = offset / 19;
		mSpriteState = data[offset++];
		// The tile set must be set here because setAnimation at the end reads its frames and
		// speeds.
		mTileSet = World.tileSets[mSpriteState];
		mAnimation = data[offset++];
		// Bit 0 = flipX, bit 1 = flipY, bit 2 = unknown, bit 3 = active/persistent.
		byte flip = data[offset++];
		flags[0] = (flip & 1) != 0;
		flags[1] = (flip & 2) != 0;
		flags[2] = (flip & 4) != 0;
		flags[3] = (flip & 8) != 0;
		mSpritePositionOffset = flags[0] ? -44 : 44;
		offset++;
		offset++;
		mTrackedData[0] = data[offset++];
		mTrackedData[1] = data[offset++];
		// Positions are stored as pixels but converted into 8.8 fixed-point.
		positionX = GameCanvas.readUnsignedShortAt(data, offset) << 8;
		offset += 2;
		positionY = GameCanvas.readUnsignedShortAt(data, offset) << 8;
		offset += 2;
		mMinPosX = GameCanvas.readUnsignedShortAt(data, offset) << 8;
		offset += 2;
		mMaxPosX = GameCanvas.readUnsignedShortAt(data, offset) << 8;
		offset += 2;
		// These two shorts are kept as plain integers, not shifted into fixed point like the
		// positions above.
		mTrackedData[2] = GameCanvas.readUnsignedShortAt(data, offset);
		offset += 2;
		mTrackedData[3] = GameCanvas.readUnsignedShortAt(data, offset);
		for (int i = 0; i < mBehaviorTimers.length; i++) {
			mBehaviorTimers[i] = 0;
		}

		// Slot 0 ignores the record's position and facing and uses GameCanvas.positions, which
		// state 1 animation 0 fills before a level change.
		if (mIndex == 0) {
			positionX = GameCanvas.positions[1] << 8;
			positionY = GameCanvas.positions[2] << 8;
			flags[0] = GameCanvas.positions[0] != 0;
			if (mSpriteState == 0) {
				changeState(0, 0, false);
			}
			System.out.println("Xpos = " + (positionX >> 8) + "," + mSpriteState);
		}
		// Level-dependent stats for sprite types 2 to 8.
		if (mSpriteState ==  2 || mSpriteState ==  3 || mSpriteState == 4  ||mSpriteState == 5 || mSpriteState == 6 || mSpriteState == 7 || mSpriteState == 8) {
			// Example: level 5 gives 15 plus 0 to 2, since the absolute value of nextInt() % 3 is
			// 0, 1 or 2. From level 11 on, the last branch replaces the value, so level 12 gives
			// 24 to 26.
			int mRndVal = 0;
			if (GameCanvas.currentLevel == 17){
				mRndVal = 1;
			}
			if (GameCanvas.currentLevel <= 20){
				mRndVal = (GameCanvas.currentLevel * 3) + Math.abs((GameCanvas.random.nextInt()%3));
			}
			// Only level 0 with a remainder of 0 reaches 0 here; the value is raised to 1.
			if (mRndVal == 0 ){
				mRndVal = 1;
			}
			if (GameCanvas.currentLevel >= 11){
				mRndVal = (GameCanvas.currentLevel << 1) + Math.abs((GameCanvas.random.nextInt()%3));
			}
			mTrackedData[3] = mRndVal;
			mVelocities[0] = mTrackedData[3];
			mVelocities[1] = (60 + ((mVelocities[0] - 1) * 0x14));
			mVelocities[2] = 19 + ((mVelocities[0] - 1) * 4) + mVelocities[0];
			mVelocities[3] = 8 + ((mVelocities[0] - 1) * 2) + mVelocities[0];
			if (mSpriteState == 7)
			{
				mVelocities[1] *= 5;
				mVelocities[2] += 50;
			}
			if (mSpriteState == 8){
				mVelocities[1] <<= 2;
				mVelocities[2] += 50;
			}
			if (GameCanvas.currentLevel >= 0x11){
				mVelocities[2] += 0x1e;
			}
			mVelocities[1] <<= 1;
		}
		setAnimation(mAnimation, 1);
	}

	public final void draw(int offsetX, int offsetY) {
		// States 0 and below, 4, 11 and 12 are always drawn; others only within the margin that
		// isOnScreen checks.
		if (mSpriteState > 0 && mSpriteState != 4 && mSpriteState != 0xb
				&& mSpriteState != 0xc && !isOnScreen(this)) {
			return;
		}
		int drawX = (positionX >> 8) - offsetX;
		int drawY = (positionY >> 8) - offsetY;

		TileSet   ts = mTileSet;
		boolean flipX = flags[0];
		boolean flipY  = flags[1];

		// Each frame part takes 4 bytes: region, flip/rotation bits, x offset, y offset.
		byte frameData[] = ts.frames[mFrame];

		int imgW     = ts.image.getWidth();
		int imgH     = ts.image.getHeight();

		for (int i = 0; i < frameData.length; i+=4) {
			// Times 4 because each region entry holds 4 bytes: x, y, width, height.
			int regionId = (frameData[i + 0]&0xFF)<<2;
			int flipBits = frameData[i + 1] & 0xFF;

			int srcX = ts.regions[regionId] & 0xFF;
			int srcY = ts.regions[regionId + 1] & 0xFF;
			int srcW = ts.regions[regionId + 2] & 0xFF;
			int srcH = ts.regions[regionId + 3] & 0xFF;
			// Regions that reach past the image are cut to fit; empty ones are skipped.
			if (srcX + srcW > imgW) srcW = (imgW - srcX);
			if (srcY + srcH > imgH) srcH = (imgH - srcY);
			if (!(srcW > 0 && srcH > 0)) continue;

			int part_anchor_x = drawX;
			int part_anchor_y = drawY;
			// Mirroring the object mirrors each part's offset and toggles that part's own flip
			// bit, so a part that is already mirrored is drawn unmirrored.
			if (flipX){
				part_anchor_x -= frameData[i + 2];
				flipBits ^= 1;
			}else{
				part_anchor_x += frameData[i + 2];
			}

			if (flipY){
				part_anchor_y -= frameData[i + 3];
				flipBits^=2;
			}else{
				part_anchor_y += frameData[i + 3];
			}
			int dest_x = part_anchor_x;
			int dest_y = part_anchor_y;
			int destW = srcW;
			int destH = srcH;

			// Bit 4 marks a quarter turn, which swaps width and height; the anchor is shifted so
			// it stays at the matching corner of the turned part.
			if ((flipBits & 4) != 0) {
				destW = srcH;
				destH = srcW;
				if ((flipBits & 1) == 0) {
					dest_x -= srcH;
				}
				if ((flipBits & 2) != 0) {
					dest_y -= srcW;
				}
			} else {
				if ((flipBits & 1) != 0) {
					dest_x -= srcW;
				}
				if ((flipBits & 2) != 0) {
					dest_y -= srcH;
				}
			}

			// The values follow the MIDP Sprite transform constants (2 TRANS_MIRROR, 1
			// TRANS_MIRROR_ROT180, 3 TRANS_ROT180, 5 TRANS_ROT90, and so on). Because the whole
			// image is transformed, the region's origin is moved to where it lands in the
			// transformed image. Example: image width 128, srcX 10, srcW 16 gives a mirrored srcX
			// of 102.
			int rotation = 0;

			switch (flipBits) {
				case 1:
					rotation = 2;
					srcX = imgW - srcX - srcW;
					break;

				case 2:
					rotation = 1;
					srcY = imgH - srcY - srcH;
					break;

				case 3:
					rotation = 3;
					srcX = imgW - srcX - srcW;
					srcY = imgH - srcY - srcH;
					break;

				case 4:
					rotation = 5;
					int tmpX = srcX;
					srcX = imgH - srcY - srcH;
					srcY = tmpX;
					break;

				case 5:
					rotation = 4;
					tmpX = srcX;
					srcX = srcY;
					srcY = tmpX;

					break;

				case 6:
					rotation = 7;
					tmpX = srcX;
					srcX = imgH - srcY - srcH;
					srcY = imgW - tmpX - srcW;
					break;

				case 7:
					rotation = 6;
					tmpX = srcX;
					srcX = srcY;
					srcY = imgW - tmpX - srcW;
					break;
			}

			// Parts fully above or below the screen are not drawn.
			if ((dest_y + destH < 0 || dest_y >= GameCanvas.screenHeight))
				continue;

			// The clip is limited to the rows on screen, so only the part's region shows when the
			// whole image is drawn below.
			if (dest_y < 0) {
				GameCanvas.graphics.setClip(dest_x, 0, destW, destH + dest_y);
				GameCanvas.graphics.clipRect(dest_x, 0, destW, destH + dest_y);
			} else if (dest_y + destH > GameCanvas.screenHeight) {
				GameCanvas.graphics.setClip(dest_x, dest_y,
						destW, GameCanvas.screenHeight - dest_y);
				GameCanvas.graphics.clipRect(dest_x, dest_y,
						destW, GameCanvas.screenHeight - dest_y);
			} else {
				GameCanvas.graphics.setClip(dest_x, dest_y, destW, destH);
				GameCanvas.graphics.clipRect(dest_x, dest_y, destW,	destH);
			}

			// The whole image is drawn offset by the region origin, and the clip keeps only the
			// region visible at the destination.
			if (rotation == 0) {
				GameCanvas.graphics.drawImage(ts.image,
												 dest_x - srcX,
												 dest_y - srcY,
												 Graphics.TOP | Graphics.LEFT);
			} else {
				GameCanvas.graphics.drawRegion(ts.image, 0, 0,
						ts.image.getWidth(),
						ts.image.getHeight(),
						rotation, dest_x - srcX,
						dest_y - srcY,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// The animation advances only in game state 7 with no dialog open, and during scroll lock
		// only on levels 20 and 22.
		if (GameCanvas.gameState == 7 && !GameCanvas.dialogActive && !GameCanvas.scrollLock) {
			advanceFrame(false);
		} else if (GameCanvas.scrollLock && (GameCanvas.currentLevel == 22 || GameCanvas.currentLevel == 20) && !GameCanvas.dialogActive && GameCanvas.gameState == 7)
		{
			advanceFrame(false);
		}
	}


	/**
	 * Animation data holds (frame, delay) pairs, so step s has its delay at index s * 2 + 1.
	 * Example: with delay 3 the counter reads 1 and 2 on the first two calls and reaches 3 on the
	 * third, which moves to the next step, so each step lasts 3 calls.
	 */
	private int advanceFrame(boolean isStringSrc) {
		if (mFrame == -1) {
			return -1;
		}

		if (mFrameDelay < 0) {
			return -1;
		}

		mFrameDelay += 1;

		byte animLength = 
						((mAnimation >= 0 && mAnimation < mTileSet.animLengths.length)
								? ((mCurrStateFrame >= 0 && mCurrStateFrame < mTileSet.animLengths[mAnimation])
									? mTileSet.animations[mAnimation][(mCurrStateFrame << 1) + 1]
									: -1
									)
								: -1);

		if (mFrameDelay < animLength) {
			return mFrame;
		}

		mCurrStateFrame++;
		if(mCurrStateFrame >= mTileSet.animLengths[mAnimation])
		{
			mCurrStateFrame = 0;
		}
		// Masked to 0 to 255 because frame numbers are stored as signed bytes.
		mFrame = mTileSet.animFrame(mAnimation, mCurrStateFrame)&0xff;
		mFrameDelay = 0;
		return mFrame;
	}

	private static boolean isOnScreen(Sprite sprite) {
		// These states always count as visible and keep updating wherever they are.
		if (sprite.mSpriteState == 7
				|| sprite.mSpriteState == 0xc
				|| sprite.mSpriteState == 1
				|| sprite.mSpriteState == 0xd
				|| sprite.mSpriteState == 0xe
				|| sprite.mSpriteState == 0x18
				|| sprite.mSpriteState == 0x19
				|| sprite.mSpriteState == 0x1e) {
			return true;
		}
		// Otherwise the hitbox must overlap the scrolled view widened by 100 pixels on every side.
		return ((sprite.positionX >> 8) + sprite.hitboxes[0]
					<= World.scrollX + GameCanvas.screenWidth + 100)
				&& ((sprite.positionX >> 8)
						+ sprite.hitboxes[2] >= World.scrollX - 100)
					&& ((sprite.positionY >> 8)
							+ sprite.hitboxes[1] <= World.scrollY
								+ GameCanvas.screenHeight + 100)
						&& ((sprite.positionY >> 8)
								+ sprite.hitboxes[3] >= World.scrollY - 100) ;
	}

	/**
	 * Returns false when the object is skipped (inactive, hidden, or off screen for states above
	 * 0) and true after it has been moved.
	 */
	public final boolean update() {
		if (mCannonCountdown > 0) {
			mCannonCountdown--;
		}
		if (!flags[3]) {
			return false;
		}
		if (mFrame == -1) {
			return false;
		}
		if (mSpriteState > 0 && !isOnScreen(this)) {
			return false;
		}
		if (mInvincibilityCountdown > 0) {
			mInvincibilityCountdown--;
		}
		// States 10, 15, 16, 26 and those above 31 are not moved here, though their velocity still
		// takes on acceleration below.
		switch (mSpriteState)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				if (velocityX != 0 || velocityY != 0) {
					// Move in steps of at most one tile so collisions are not skipped.
					int stepCount = Math.max(Math.abs(velocityX / GameCanvas.tileWidth) >> 8, Math.abs(velocityY / GameCanvas.tileHeight) >> 8) + 1;
					int deltaX = velocityX / stepCount;
					int deltaY = velocityY / stepCount;
					// Marked unknown so the probes after the loop only run for sides that no step
					// touched.
					mLeftTileType = -1;
					mRightTileType = -1;
					mCeilingTileType = -1;
					mGroundTileType = -1;
					// Ground-ahead, wall and patrol checks for the states not listed here; they
					// may cancel horizontal motion before any step is taken.
					if (mSpriteState != 0 && mSpriteState != 1 && mSpriteState != 2 && mSpriteState != 9
						&& mSpriteState != 13 && mSpriteState != 18 && mSpriteState != 17 && mSpriteState != 20
						&& mSpriteState != 16 && mSpriteState != 23) 
					{
						boolean movingRight = deltaX > 0;
						int pixelY = positionY >> 8;
						// Pixel row just under the bottom of the hitbox.
						int justbelow_pixely = (pixelY + hitboxes[3]) + 1;
						int below_tiley = justbelow_pixely / GameCanvas.tileHeight;
						boolean hasGroundAhead = true;
						int tile_x;
						if (!movingRight) {
							int justleft_pixelx = (positionX >> 8) + hitboxes[0] - 1;
							tile_x = justleft_pixelx / GameCanvas.tileWidth;
						} else {
							int justright_pixelx = ((positionX >> 8) + hitboxes[2]) + 1;
							tile_x = justright_pixelx / GameCanvas.tileWidth;
							// Past the right edge of the map.
							if (justright_pixelx >= GameCanvas.mapWidth[0] * GameCanvas.tileWidth) {
								hasGroundAhead = false;
							}
						}
						if (hasGroundAhead) {
							// Needs a tile of type 3 or more in the column next to the leading
							// edge (+1 when flags[0], -1 otherwise) on the row below. The leading
							// column one row further down must not be slope type 5 or 6.
							int some_tile_x   = tile_x + (flags[0] ? 1 : -1);
							hasGroundAhead = (GameCanvas.tileTypeAt(some_tile_x, below_tiley) >= 3)
									&& (GameCanvas.tileTypeAt(tile_x, below_tiley + 1) != 5)
									&& (GameCanvas.tileTypeAt(tile_x, below_tiley + 1) != 6);
						}
						// Without ground ahead, horizontal motion stops unless the object is also
						// moving vertically.
						if (hasGroundAhead || deltaY != 0) {
							boolean blocked = (collidesHorizontally(-1, true) && !movingRight)
									|| (collidesHorizontally(1, true) && movingRight);
							if (!blocked) {
								// Stop at the scroll limits of the world.
								int aheadX = (positionX >> 8) + (movingRight ? 16 : -16);
								if ((aheadX >= World.maxScrollX + GameCanvas.screenWidth && movingRight)
										|| (aheadX <= World.minScrollX && !movingRight)) {
									deltaX = 0;
								}
							} else {
								deltaX = 0;
							}
						} else {
							deltaX = 0;
						}
						// Compared in fixed point; a limit already passed only stops motion that
						// would go further out.
						if (mMinPosX > 0 && mMaxPosX > 0) {
							if (positionX < mMinPosX && deltaX < 0) {
								deltaX = 0;
							}
							if (positionX > mMaxPosX && deltaX > 0) {
								deltaX = 0;
							}
						}
					}
					// Each step moves X and resolves it, then Y; a hit zeroes that axis's delta
					// for the remaining steps, and the collision call has already pushed the
					// object out of the tile.
					for (int step = 0; step < stepCount; step++) {
						positionX += deltaX;
						if (velocityX != 0) {
							boolean tmp = (velocityX > 0) ? collidesHorizontally(1, false) : collidesHorizontally(-1, false);
							if (tmp) {
								deltaX = 0;
							}
						}
						positionY += deltaY;
						if (velocityY != 0){
							boolean tmp = (velocityY > 0) ? collidesVertically(1, false) : collidesVertically(-1, false);
							if (tmp) {
								deltaY = 0;
							}
						}
					}
					// Vertical motion that was stopped, or that rounded to zero per step, clears
					// velocityY. A downward stop also clears accelerationY, so gravity stays off
					// until setAnimation reloads it.
					if (deltaY == 0) {
						if (velocityY > 0) {
							accelerationY = 0;
						}
						velocityY = 0;
					}

					// Probes one pixel beyond each untouched edge only to record neighbouring tile
					// types such as mGroundTileType; these probes can also push the object out of
					// a solid tile.
					if (mLeftTileType == -1 && velocityX <= 0) {
						collidesHorizontally(-1, true);
					}
					if ((mRightTileType == -1) && (velocityX >= 0)) {
						collidesHorizontally(1, true);
					}
					if ((mCeilingTileType == -1) && (velocityY <= 0)) {
						collidesVertically(-1, true);
					}
					if ((mGroundTileType == -1) && (velocityY >= 0)) {
						collidesVertically(1, true);
					}
				}
				break;
		}
		// Acceleration takes effect on the next move; falling speed is capped at 0x1000, 16 pixels
		// per call.
		velocityX += accelerationX;
		velocityY += accelerationY;
		if (velocityY > 0x1000) {
			velocityY = 0x1000;
		}
		switch (mSpriteState)
		{
			case 0:
			{
				// Horizontal speed is forced to the run speed whatever the current animation
				// loaded.
				velocityX = GameCanvas.runSpeed << 8;
				Sprite sprite = this;

				// Only one key action applies per call: the left mask moves 4 pixels (0x400) back
				// while more than 20 pixels from the view's left edge, the right mask moves
				// forward up to 20 pixels from the right edge, otherwise the key in bit 2 spends
				// bonusCounts[2] only when activatePower returns true.
				if (!GameCanvas.dialogActive && !GameCanvas.scrollLock && (GameCanvas.keyHeld & 0x1010) != 0)
				{
					if ((sprite.positionX >> 8) > World.scrollX + 20) {
						sprite.positionX -= 0x400;
					}
				} else {
					if (!GameCanvas.dialogActive && !GameCanvas.scrollLock && (GameCanvas.keyHeld & 0x2040) != 0) {
						if ((sprite.positionX >> 8) < World.scrollX + GameCanvas.screenWidth
							- 20) {
							sprite.positionX += 0x400;
						}
					} else {
						if (!GameCanvas.dialogActive && !GameCanvas.scrollLock && (GameCanvas.keyDown & 2) != 0)
						{
							if (GameCanvas.bonusCounts[2] > 0 && GameCanvas.activatePower())
							{
								GameCanvas.bonusCounts[2]--;
							}
						}
					}
				}
				// Animation 0 is the grounded one: it leaves for 2 when ground is no longer type 3
				// or 4, or for 1 or 3 on a key press. From 1, 2 or 3 a new press spends
				// bonusCounts[0] and restarts animation 1, reloading its start velocity; landing
				// on type 3 or 4 returns to 0.
				switch (sprite.mAnimation) {
					case 0:
						if (isUpPressed(true) || (isFirePressed(false))) {
							System.out.println("aaaaaaaaaaaa");
							sprite.setAnimation(1, 1);
						}else {
							if (!GameCanvas.dialogActive && !GameCanvas.scrollLock
									&& (GameCanvas.keyHeld & 0x900) != 0) {
								if (GameCanvas.bonusCounts[1] > 0) {
									GameCanvas.bonusCounts[1]--;
									sprite.setAnimation(3, 1);
								}
							}
						}
						if (sprite.mGroundTileType != 3
								&& sprite.mGroundTileType != 4) {
							sprite.setAnimation(2, 1);
						}
						break;
					case 1:
					case 3:
						if (isUpPressed(true) || (isFirePressed(false))) {
							if ((GameCanvas.bonusCounts[0] > 0)) {
								System.out.println("bbbbbbbbbbbbbbbb");
								GameCanvas.bonusCounts[0]--;
								sprite.setAnimation(1, 1);
							}
						}
						if (sprite.mGroundTileType == 3
								|| sprite.mGroundTileType == 4) {
							sprite.setAnimation(0, 1);
						}
						break;
					case 2:
						if (isUpPressed(true) || (isFirePressed(false))) {
							if ((GameCanvas.bonusCounts[0] > 0)) {
								GameCanvas.bonusCounts[0]--;
								sprite.setAnimation(1, 1);
							}
						}
						if (sprite.mGroundTileType == 3
								|| sprite.mGroundTileType == 4)

						{
							sprite.setAnimation(0, 1);
						}
						break;
				}
				// Set again because setAnimation above overwrites velocityX from the speed table.
				velocityX = GameCanvas.runSpeed << 8;

				break;
			}
			case 1:	{
				Sprite sprite1 = this;
				Sprite player = World.sprites[0];
				// Most animations stick to the player's position; animation 9 follows the slot
				// named by mTrackedData[1], and animation 4 only copies the player's Y.
				if (sprite1.mAnimation != 0 && sprite1.mAnimation != 4 && sprite1.mAnimation != 6 && sprite1.mAnimation != 2
					&& sprite1.mAnimation != 9 && sprite1.mAnimation != 5 && sprite1.mAnimation != 7) {
					sprite1.positionX = player.positionX;
					sprite1.positionY = player.positionY;
				} else if ((sprite1.mAnimation == 9)) {
					sprite1.positionX = World.sprites[sprite1.mTrackedData[1]].positionX;
					sprite1.positionY = World.sprites[sprite1.mTrackedData[1]].positionY;
				}
				if (sprite1.mAnimation == 4) {
					sprite1.positionY = player.positionY;
				}
				switch (sprite1.mAnimation)
				{
					case 0:
					{
						// 16-pixel overlap test with the player. On a hit, facing, X and Y for the
						// next level go to GameCanvas.positions, which load reads for slot 0, and
						// mTrackedData[0] becomes the next level.
						if ((player.positionX >> 8) + 16 > (sprite1.positionX >> 8)
								&& (player.positionX >> 8) < (sprite1.positionX >> 8) + 16
								&& (player.positionY >> 8) + 16 > (sprite1.positionY >> 8)
								&& (player.positionY >> 8) < (sprite1.positionY >> 8) + 16) {
							if (player.mAnimation == 1 || player.mAnimation == 0) {
								GameCanvas.showHelp = true;
								player.setAnimation(0, 1);
								GameCanvas.positions[0] = sprite1.mTrackedData[1];
								GameCanvas.positions[1] = sprite1.mTrackedData[2];
								GameCanvas.positions[2] = sprite1.mTrackedData[3];
								GameCanvas.nextLevel = sprite1.mTrackedData[0];
								GameCanvas.scrollLock = true;
								GameCanvas.noSound = true;
							}
						}
						break;
					}

					case 5:
						// Fires once the player is to the right and at or above the object.
						// Clearing flags[3] makes update skip this object afterwards, so it fires
						// only once.
						if (player.positionX > sprite1.positionX
								 && player.positionY <= sprite1.positionY)
						{
							if ((World.sprites[0].mAnimation == 0 || World.sprites[0].mAnimation == 1)) {
								World.sprites[0].setAnimation(0, 1);
								GameCanvas.setStage(sprite1.mTrackedData[0], sprite1.mIndex);
								GameCanvas.startDialog(sprite1.mTrackedData[1]);
								sprite1.flags[2] = false;
								sprite1.flags[3] = false;
							}
						}
						break;
					case 6:
						if (player.positionX > sprite1.positionX
								 && player.positionY <= sprite1.positionY)
						{
							GameCanvas.startDialog(sprite1.mTrackedData[0]);
							sprite1.flags[2] = false;
							sprite1.flags[3] = false;
							// Needs a slot at mIndex + 1 in World.sprites.
							if (sprite1.mTrackedData[0] == 1) {

								World.sprites[sprite1.mIndex + 1].mTrackedData[0] = 0;
							}
						}
						break;

					case 4:
						// Keeps pace with the player's forced run speed.
						sprite1.velocityX = GameCanvas.runSpeed << 8;
						break;
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Uses keyDown mask 0x4020 and is blocked by an open dialog or scroll lock; the argument is
	 * not read.
	 */
	private static boolean isFirePressed(boolean flag) {
		if (!GameCanvas.dialogActive && !GameCanvas.scrollLock) {
			return (GameCanvas.keyDown & 0x4020) != 0;
		}
		return false;
	}

	/**
	 * Uses keyDown mask 0x404 and is blocked only by an open dialog.
	 */
	private static boolean isUpPressed(boolean flag1) {
		if (GameCanvas.dialogActive) {
			return false;
		}
		return (GameCanvas.keyDown & 0x404) != 0;
	}

	/**
	 * Does nothing if the facing already matches. Otherwise it negates horizontal velocity,
	 * acceleration and the offset, and mirrors the hitbox.
	 */
	public final void setFlipped(boolean flag) {
		if (flags[0] == flag) {
			return;
		} else {
			flags[0] = flag;
			velocityX = -velocityX;
			accelerationX = -accelerationX;
			mSpritePositionOffset = -(mSpritePositionOffset);
			computeBounds();
			return;
		}
	}

	/**
	 * Reads 8 bytes per frame from the hitbox table and uses the first four as left, top, right,
	 * bottom. Mirroring swaps and negates the X pair: left -6 and right 10 become left -10 and
	 * right 6. With no frame or no table, the hitbox is all zeros.
	 */
	private int[] computeBounds() {
		for (int i = 0; i < 4; i++) {
			hitboxes[i] = 0;

		}

		byte hitboxData[] = mTileSet.hitboxes;
		int activeFrameIndex = mFrame;

		if (activeFrameIndex == -1 || hitboxData == null) {
			return hitboxes;
		}

		// Frame numbers above 127 may be stored negative by setAnimation; masking gives a usable
		// table index.
		mFrame &= 0xff;
		activeFrameIndex = mFrame;

		hitboxes[1] = hitboxData[(activeFrameIndex << 3) + 1];
		hitboxes[3] = hitboxData[(activeFrameIndex << 3) + 3];

		if (flags[0]) {
			hitboxes[0] = (byte) -hitboxData[(activeFrameIndex << 3) + 2];
			hitboxes[2] = (byte) -hitboxData[activeFrameIndex << 3];
		} else {
			hitboxes[0] = hitboxData[activeFrameIndex << 3];
			hitboxes[2] = hitboxData[(activeFrameIndex << 3) + 2];
		}
		return hitboxes;
	}

	/**
	 * Checks the column at the left or right hitbox edge, or one pixel beyond it when flag is
	 * true. It returns true only for a type 3 tile, after pushing the object clear of it. The
	 * listed states never collide sideways.
	 */
	private boolean collidesHorizontally(int dirX, boolean flag) {
		int initTile = -1;
		if (mSpriteState == 11
				|| mSpriteState == 12
				|| mSpriteState == 13
				|| mSpriteState == 14
				|| mSpriteState == 23
				|| mSpriteState == 24
				|| (mSpriteState == 33 && mAnimation == 6)
				|| mSpriteState == 16) {
			return false;
		}
		int pixelX = (positionX >> 8);
		int tileX = initTile;
		if (dirX == -1) {
			tileX = pixelX + hitboxes[0];
			if (flag) {
				tileX--; // check left tile type
			}
		} else {
			tileX = pixelX + hitboxes[2];
			if (flag) {
				tileX++; // check right tile type
			}

		}
		// Pixels left of the map map to column -1, which is passed to tileTypeAt.
		if (tileX < 0) {
			tileX = initTile;
		} else {
			tileX /= GameCanvas.tileWidth;
		}

		// Rows are shrunk by a pixel at top and bottom, so tiles that only touch the hitbox edges
		// are ignored.
		int tileTopY = ((positionY >> 8) + hitboxes[1] + 1)
				/ GameCanvas.tileHeight;
		int tileBottomY = (((positionY >> 8) + hitboxes[3]) - 1)
				/ GameCanvas.tileHeight;
		int tileX_type = 0;
		// Scans bottom to top; if no wall is found, the type left over is the top row's, which is
		// what a probe records.
		for (int j = tileBottomY; j >= tileTopY; j--) {
			tileX_type = GameCanvas.tileTypeAt(tileX, j);
			if (tileX_type != 3) {
				continue;
			}
			// Push the sprite out of the wall tile.
			if (dirX == -1 || (dirX == 0 && flags[0])) {
				positionX = ((((tileX + 1) * GameCanvas.tileWidth) - hitboxes[0]) << 8);
			} else {
				positionX = ((tileX * GameCanvas.tileWidth - 1) - hitboxes[2])
						<< 8;
			}

			// A real hit is always recorded as the side's tile type, even when the call was not a
			// probe.
			flag = true;
			break;
		}

		if (flag) {
			if (dirX == -1) {
				mLeftTileType = tileX_type;
			} else if (dirX == 1) {
				mRightTileType = tileX_type;
			}
		}
		return tileX_type == 3;
	}

	/**
	 * Moving up, only type 3 blocks; moving down, types 3 and 4 both block. Slope contact snaps Y
	 * but returns false, so a step loop keeps its vertical delta.
	 */
	private boolean collidesVertically(int dirY, boolean flag) {
		if (mSpriteState == 13
				|| mSpriteState == 11
				|| mSpriteState == 12
				|| mSpriteState == 14) {
			return false;
		}
		int pixelLeftX = (positionX >> 8);
		int tileLeftX = (pixelLeftX + hitboxes[0]) / GameCanvas.tileWidth;
		int tileRightX = (pixelLeftX + hitboxes[2]) / GameCanvas.tileWidth;
		int pixelY = (positionY >> 8);
		int footPosY = pixelY;
		if (dirY < 0) { // Moving Up
			footPosY += hitboxes[1];
			if (flag) {
				footPosY--;
			}
		} else if (dirY > 0) { // Moving Down
			footPosY += hitboxes[3];
			if (flag) {
				footPosY++;
			}
		}
		int tileY = footPosY / GameCanvas.tileHeight;
		int tile = 0;

		// Slope tiles: type 5 rises to the right, type 6 rises to the left.
		if (velocityY >= 0
			&& (mSpriteState <= GameCanvas.maxLives
									|| mSpriteState == 5
									|| mSpriteState == 7
									|| mSpriteState == 6
									|| mSpriteState == 17
									)) {
			Sprite sprite = this;

			boolean flipped = sprite.flags[0];
			int pixel_right = ((sprite.positionX >> 8) + sprite.hitboxes[2]);
			int tile_right = (pixel_right / GameCanvas.tileWidth);
			int offs_right = (GameCanvas.tileWidth - 1 - (pixel_right % GameCanvas.tileWidth));
			int tilY  = ((sprite.positionY >> 8) + (flipped ? 1 : 0)) / GameCanvas.tileHeight;

			int pixel_left = ((sprite.positionX >> 8) + sprite.hitboxes[0]);
			int tile_left = pixel_left / GameCanvas.tileWidth;
			int offs_left = (pixel_left % GameCanvas.tileWidth);
			int tilY_L = ((sprite.positionY >> 8) + (flipped ? 0 : 1)) / GameCanvas.tileHeight;

			boolean onSlope = true;
			if (GameCanvas.tileTypeAt(tile_right, tilY) == 5) {
				sprite.positionY = ((tilY * GameCanvas.tileHeight - 1) - sprite.hitboxes[3] + offs_right) << 8;
			} else if (GameCanvas.tileTypeAt(tile_left, tilY_L) == 6) {
				if (!flipped) {
					sprite.positionY = ((tilY_L * GameCanvas.tileHeight - 1) - sprite.hitboxes[3] + offs_left) << 8;
				} else {
					sprite.positionY = ((tilY_L * GameCanvas.tileHeight) - sprite.hitboxes[3] + offs_left) << 8;
				}
			} else if (flipped) {
				if (GameCanvas.tileTypeAt(tile_right, tilY + 1) == 5) {
					sprite.positionY = ((tilY + 1) * GameCanvas.tileHeight - sprite.hitboxes[3] + offs_right) << 8;
				} else if (GameCanvas.tileTypeAt(tile_right + 1, tilY) == 5) {
					sprite.positionY = ((tilY + 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3]) << 8;
				} else if (GameCanvas.tileTypeAt(tile_left, tilY_L - 1) == 6) {
					sprite.positionY = ((tilY_L - 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3] + offs_left) << 8;
				} else {
					onSlope = false;
				}
			} else {
				if (GameCanvas.tileTypeAt(tile_right, tilY - 1) == 5) {
					sprite.positionY = ((tilY - 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3] + offs_right) << 8;
				} else if (GameCanvas.tileTypeAt(tile_left, tilY_L + 1) == 6) {
					sprite.positionY = ((tilY_L + 1) * GameCanvas.tileHeight - sprite.hitboxes[3] + offs_left) << 8;
				} else if (GameCanvas.tileTypeAt(tile_left - 1, tilY_L) == 6) {
					sprite.positionY = ((tilY_L + 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3]) << 8;
				} else {
					onSlope = false;
				}
			}
			// A slope hit records 5 and skips the flat scan below.
			if (onSlope) {
				tile = 5;
				flag = true;
			}

		}
		// Same slope check with the facing direction reversed.
		if ((mSpriteState == 4) 
			|| (mSpriteState == 3)
			|| (mSpriteState == 20)) {
			Sprite sprite = this;

			boolean flipped = !sprite.flags[0];
			int pixel_right = ((sprite.positionX >> 8) + sprite.hitboxes[2]);
			int tile_right = (pixel_right / GameCanvas.tileWidth);
			int offs_right = (GameCanvas.tileWidth - 1 - (pixel_right % GameCanvas.tileWidth));
			int tilY  = ((sprite.positionY >> 8) + (flipped ? 1 : 0)) / GameCanvas.tileHeight;

			int pixel_left = ((sprite.positionX >> 8) + sprite.hitboxes[0]);
			int tile_left = pixel_left / GameCanvas.tileWidth;
			int offs_left = (pixel_left % GameCanvas.tileWidth);
			int tilY_L = ((sprite.positionY >> 8) + (flipped ? 0 : 1)) / GameCanvas.tileHeight;

			boolean onSlope = true;
			if (GameCanvas.tileTypeAt(tile_right, tilY) == 5) {
				sprite.positionY = ((tilY * GameCanvas.tileHeight - 1) - sprite.hitboxes[3] + offs_right) << 8;
			} else if (GameCanvas.tileTypeAt(tile_left, tilY_L) == 6) {
				if (!flipped) {
					sprite.positionY = ((tilY_L * GameCanvas.tileHeight - 1) - sprite.hitboxes[3] + offs_left) << 8;
				} else {
					sprite.positionY = ((tilY_L * GameCanvas.tileHeight) - sprite.hitboxes[3] + offs_left) << 8;
				}
			} else if (flipped) {
				if (GameCanvas.tileTypeAt(tile_right, tilY + 1) == 5) {
					sprite.positionY = ((tilY + 1) * GameCanvas.tileHeight - sprite.hitboxes[3] + offs_right) << 8;
				} else if (GameCanvas.tileTypeAt(tile_right + 1, tilY) == 5) {
					sprite.positionY = ((tilY + 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3]) << 8;
				} else if (GameCanvas.tileTypeAt(tile_left, tilY_L - 1) == 6) {
					sprite.positionY = ((tilY_L - 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3] + offs_left) << 8;
				} else {
					onSlope = false;
				}
			} else {
				if (GameCanvas.tileTypeAt(tile_right, tilY - 1) == 5) {
					sprite.positionY = ((tilY - 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3] + offs_right) << 8;
				} else if (GameCanvas.tileTypeAt(tile_left, tilY_L + 1) == 6) {
					sprite.positionY = ((tilY_L + 1) * GameCanvas.tileHeight - sprite.hitboxes[3] + offs_left) << 8;
				} else if (GameCanvas.tileTypeAt(tile_left - 1, tilY_L) == 6) {
					sprite.positionY = ((tilY_L + 1) * GameCanvas.tileHeight - 1 - sprite.hitboxes[3]) << 8;
				} else {
					onSlope = false;
				}
			}
			if (onSlope) {
				tile = 5;
				flag = true;
			}

		}
		// Scans every column under the hitbox. A hit sets the top to the first row below the tile,
		// or the bottom to the last pixel above it: with height 16, row 10 and bottom offset 15, Y
		// = 160 - 1 - 15 = 144.
		if (tile != 5) {
			int leftTileX = tileLeftX;
			while(leftTileX <= tileRightX) {
				tile = GameCanvas.tileTypeAt(leftTileX, tileY);
				if ((dirY < 0 && tile != 3)
						|| (dirY > 0 && (tile < 3 || tile > 4))) {
					leftTileX++;
					continue;
				}
				if (dirY == -1) {
					positionY = ((tileY + 1) * GameCanvas.tileHeight - hitboxes[1]) << 8;
				} else if (dirY == 1) {
					positionY = (tileY * GameCanvas.tileHeight - 1 - hitboxes[3]) << 8;
				}
				flag = true;
				break;
			}
		}

		if (flag) {
			if (dirY < 0) {
				mCeilingTileType = tile;
			} else if (dirY > 0) {
				mGroundTileType = tile;
			}
		}
		// Callers pass exactly -1 or 1, so these tests match the ones above.
		if (dirY == -1) {
			return tile == 3;
		}
		return tile >= 3 && tile <= 4;
	}

	public final void changeState(int newState, int action, boolean load) {
		int old_state = mSpriteState;
		mSpriteState = newState;
		World.states[mIndex] = mSpriteState;
		if (load && World.isStateUnused(old_state)) {
			GameCanvas.resetAnim(old_state);
			mTileSet.image = null;							//release the old image
		}
		mTileSet = World.tileSets[newState];
		mSpritePositionOffset = (flags[0] ? -44 : 44);
		GameCanvas.idle();
		mTileSet.loadImage();
		setAnimation(action, 1);
	}

	/**
	 * -1 hides the object with an empty hitbox. Otherwise the animation restarts at step 0, the
	 * hitbox is rebuilt for the new frame, and four speed values at animId * 4 give vx, vy, ax and
	 * ay, with X negated by flags[0] and Y by flags[1]. Any call replaces the current motion.
	 */
	final void setAnimation(int animId, int sprX)
	{
		mAnimation = animId;

		if (mAnimation == -1) {
			mFrame = -1;
			mCurrStateFrame = -1;
			computeBounds();
			
			return;
		}

		mCurrStateFrame = 0;
		mFrameDelay = 0;
		mFrame = mTileSet.animFrame(mAnimation, mCurrStateFrame);
		mIsInAir = false;
		computeBounds();
		velocityX = mTileSet.speeds[(mAnimation << 2) + 0];
		if (flags[0]) {
			velocityX = -velocityX;
		}
		velocityY = mTileSet.speeds[(mAnimation << 2) + 1];
		if (flags[1]) {
			velocityY = -velocityY;
		}
		accelerationX = mTileSet.speeds[(mAnimation << 2) + 2];
		if (flags[0]) {
			accelerationX = -accelerationX;
		}
		accelerationY = mTileSet.speeds[(mAnimation << 2) + 3];
		if (flags[1]) {
			accelerationY = -accelerationY;
		}
	}
}
