/*
 * Moves a sprite drawn from image 26 in short steps inside a bounding box. startMoving records the
 * start point and a direction of 0 left, 1 right, 2 up or 3 down. Each update then cycles the
 * frame through 0 to 2 and moves the sprite 5 pixels, stopping at a bound or after 15 pixels,
 * which is three steps.
 */
package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Graphics;

class MovingSprite{
	/** Current X Position . */
	int x;
	/** Current Y Position . */
	int y;
	int startX;
	int startY;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int frame;
    boolean moving = false;
	int direction;
	int width;
	/**
	 * A third of the image height, matching the three frames passed to drawImageScrolled.
	 */
	int height =  ResourceCanvas.images[26].getHeight() / 3;
	MovingSprite(){
		width = ResourceCanvas.images[26].getWidth();
	}

	void setPosition(int x1, int y1){
		x = x1;
		y = y1;
	}

	int getHeight2(){
		return height;
	}

	int getWidth2(){
		return width;
	}

	void setBounds(int minX, int minY, int maxX, int maxY){
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	void startMoving(int direction){
		moving = true;
		this.direction = direction;
		startX = x;
		startY = y;
	}

	void update(){
		if (moving){
			++frame;
			frame %= 3;
			switch (direction){
			case 0 :
				x-=5;
				if (x < minX){
					x = minX;
					moving = false;
				}
				break;
			case 1 :
				x+=5;
				// Rightward and upward moves may pass the box edge, ending half a width past maxX
				// or a full height above minY.
				if (x - getWidth2()/2 > maxX){
					x = maxX + (width >> 1);
					moving = false;
				}
				break;
			case 2 :
				y-=5;
				if (y + getHeight2() < minY){
					y = minY - height;
					moving = false;
				}
				break;
			case 3 :
				y+=5;
				if (y > maxY){
					y = maxY;
					moving = false;
				}
				break;
			}
			//stop once moved 15 pixels from the start position
			if (moving){
				int deltaX = Math.abs(x - startX);
				int deltaY = Math.abs(y - startY);
				if (deltaX >= 15 || deltaY >= 15) moving = false;
			}
		}
	}

	void draw(Graphics g){
		ResourceCanvas.drawImageScrolled(g, 26, frame, 3, this.x, y);
	}
}
