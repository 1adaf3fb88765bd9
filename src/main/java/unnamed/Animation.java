package unnamed;

/**
 * Plays a frame sequence. Flag bits: 0x2 animating, 0x4 loop, 0x8 reverse.
 */
public final class Animation
{


	public int animId = -1;
	

	public int frame;
	

	private int timer;
	
	private int flags;
	

	public Animation()
	{
		animId = -1;
		frame = 0;
		timer = 0;
		flags = 0;
	}
	

	/**
	 * Advances at most one frame per call, carrying excess time forward; returns true when the
	 * frame changed.
	 */
	public boolean advance(int elapsed)
	{
		if((this.flags & 0x2) == 0)
		{
			return false;
		}
		this.timer += elapsed;
		if(this.timer > Gfx.frameDuration(this.animId, this.frame))
		{
			if((this.flags & 0x8) != 0)
			{
				this.timer -= Gfx.frameDuration(this.animId, this.frame);
				if(this.timer < 0)
				{
					this.timer = 0;
				}
				// Reverse playback ends at frame 0; a looping reverse jumps to the last frame after
				// frame 0 has been shown, as forward play does after the last frame.
				this.frame--;
				if(this.frame < 0)
				{
					if((this.flags & 0x4) != 0)
					{
						this.frame = Gfx.animFrameCount(this.animId) - 1;
					} else
					{
						this.frame = 0;
						this.flags &= -3;
					}
				}
				return true;
			}
			this.timer -= Gfx.frameDuration(this.animId, this.frame);
			if(this.timer < 0)
			{
				this.timer = 0;
			}
			this.frame++;
			if(this.frame >= Gfx.animFrameCount(this.animId))
			{
				if((this.flags & 0x4) != 0)
				{
					this.frame = 0;
				} else
				{
					this.frame = Gfx.animFrameCount(this.animId) - 1;
					this.flags &= -3;
				}
			}
			return true;
		} else
		{
			return false;
		}
	}
	

	/**
	 * Bit 0x10 forces a restart even for the same id. The new flags keep the loop and reverse
	 * bits, and a restart in reverse begins at the last frame.
	 */
	public void play(int animId, int flags)
	{
		boolean restart = (flags & 0x10) != 0;
		if(restart || this.animId != animId)
		{
			this.animId = animId;
			if((flags & 0x8) != 0)
			{
				frame = Gfx.animFrameCount(this.animId) - 1;
			} else
			{
				frame = 0;
			}
			timer = 0;
		} else
		if(frame >= Gfx.animFrameCount(this.animId))
		{
			frame = 0;
		} else
		if(frame < 0)
		{
			frame = Gfx.animFrameCount(this.animId) - 1;
		}
		this.flags = 3 | flags & 0xC;
	}
	

	public void drawFrame(int x, int y)
	{
		if(this.animId >= 0)
		{
			Gfx.drawTile(this.animId, this.frame, x, y);
		}
	}
	

	public boolean checkCollision(int[] box, int pad)
	{
		return Gfx.checkCollision(box, this.animId, this.frame, pad);
	}
	

	public int getFrameCount()
	{
		if(this.animId == -1)
		{
			return 0;
		} else
		{
			return Gfx.animFrameCount(this.animId);
		}
	}


	public boolean isAnimating()
	{
		return (this.flags & 0x2) != 0;
	}
	

	public  void stop()
	{
		this.flags &= -3;
	}
	

	public void rewind()
	{
		this.frame = Math.max(0, getFrameCount() - 1);
		if((this.flags & 0x4) == 0)
		{
			stop();
		}
	}
	


	
	public   String toString()
	{
		return "animID: " + this.animId + ", frame=" + this.frame + ", time=" + this.timer + ", animating=" + ((this.flags & 0x2) != 0) +", loop=" + ((this.flags & 0x4) != 0) + ", reverse=" + ((this.flags & 0x8) != 0);
	}
}
