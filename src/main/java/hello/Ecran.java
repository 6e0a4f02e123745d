package hello;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class Ecran extends Canvas{
	String text = "";
	float semitone = 0;
	float offset = 0;
	int a=0;
	int nota = -1;
	int not = 0;
	int no = 0;
public void setText(String txt,float isemitone,float ioffset){semitone = isemitone; offset = ioffset;text = txt;}

public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        // Converts the Hz offset to a column, w/2 + offset*(w-20)/semitone. With w 240, semitone
        // 26 and offset 10 this gives about 204.6.
        float c=w/2+offset/(semitone/(w-20));
        // a counts from 0 up to the first whole value not below c and marks the column.
        for(a=0;a<c;a++);
        g.setColor(255, 55, 250);
        g.drawString(text, (w/2)-7, h/2-15,
               Graphics.TOP|Graphics.LEFT);
        g.drawString("-50%",1,h/2-15,Graphics.TOP|Graphics.LEFT);
        g.drawString("+50%",w-31,h/2-15,Graphics.TOP|Graphics.LEFT);
        g.drawRect(5,h/2,w-10,6);
        g.setColor(255, 0, 0);
        g.drawLine(a,h/2,a,h/2+6);
}
}
