/*
 * A MIDlet guitar-style tuner that shows a start form and, on Start, runs a background thread that
 * samples the microphone and shows the nearest note. The thread loops forever: it waits 500 ms,
 * records a 300 ms clip, and estimates a frequency from the gap between peak bytes. It then picks
 * the nearest entry in the frequency table and passes that note's name, the local semitone width
 * and the Hz offset to the Ecran canvas. The MIDlet fields fr, not, p, rSound, semitone and offset
 * are shared between the UI thread and the worker. startApp must fill the tables and build the
 * canvas before Start is chosen.
 */
package hello;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.midlet.MIDlet;

public class Acorder extends MIDlet implements CommandListener {

        // Acorduri

        float []fr = new float[75];
        int j = 0;
        /**
         * semitone and offset are overwritten by the worker thread for each matched note.
         */
        float semitone = 0;
        float offset = 0;
        String []not = new String[75];


        /**
         * The tuning canvas, built in startApp and shown while the worker runs.
         */
        public Ecran ecran;
        StringItem stritm = new StringItem("Acorder V0.99", " Apasă start pentru a începe!");
        Form frm = new Form(null,new Item[]{stritm});
        private Command startCommand;
        private Command stopCommand;
        private Command exitCommand;

        public void startApp() {
                // Base octave from A1 up to G#1, rounded to whole Hz.
                fr[0] = 55;
                fr[1] = 58;
                fr[2] = 61;
                fr[3] = 65;
                fr[4] = 69;
                fr[5] = 73;
                fr[6] = 77;
                fr[7] = 82;
                fr[8] = 87;
                fr[9] = 92;
                fr[10] = 97;
                fr[11] = 103;

                // Each later entry doubles the one twelve places below, one octave up, so fr[12] =
                // 110, fr[24] = 220 and fr[36] = 440.
                for(int i=12;i<74;i++) fr[i] = 2*fr[i-12];

                // Note
                not[0] = "A1";
                not[1] = "A#1";
                not[2] = "B1";
                not[3] = "C2";
                not[4] = "C#2";
                not[5] = "D2";
                not[6] = "D#2";
                not[7] = "E2";
                not[8] = "F2";
                not[9] = "F#2";
                not[10] = "G2";
                not[11] = "G#2";

                not[12] = "A2";
                not[13] = "A#2";
                not[14] = "B2";
                not[15] = "C3";
                not[16] = "C#3";
                not[17] = "D3";
                not[18] = "D#3";
                not[19] = "E3";
                not[20] = "F3";
                not[21] = "F#3";
                not[22] = "G3";
                not[23] = "G#3";

                not[24] = "A3";
                not[25] = "A#3";
                not[26] = "B3";
                not[27] = "C4";
                not[28] = "C#4";
                not[29] = "D4";
                not[30] = "D#4";
                not[31] = "E4";
                not[32] = "F4";
                not[33] = "F#4";
                not[34] = "G4";
                not[35] = "G#4";

                not[36] = "A4";
                not[37] = "A#4";
                not[38] = "B4";
                not[39] = "C5";
                not[40] = "C#5";
                not[41] = "D5";
                not[42] = "D#5";
                not[43] = "E5";
                not[44] = "F5";
                not[45] = "F#5";
                not[46] = "G5";
                not[47] = "G#5";

                not[48] = "A5";
                not[49] = "A#5";
                not[50] = "B5";
                not[51] = "C6";
                not[52] = "C#6";
                not[53] = "D6";
                not[54] = "D#6";
                not[55] = "E6";
                not[56] = "F6";
                not[57] = "F#6";
                not[58] = "G6";
                not[59] = "G#6";

                not[60] = "A6";
                not[61] = "A#6";
                not[62] = "B6";
                not[63] = "C7";
                not[64] = "C#7";
                not[65] = "D7";
                not[66] = "D#7";
                not[67] = "E7";
                not[68] = "F7";
                not[69] = "F#7";
                not[70] = "G7";
                not[71] = "G#7";

                not[72] = "A7";
                not[73] = "A#7";


                Display.getDisplay(this).setCurrent(frm);

                startCommand = new Command("Start", Command.SCREEN, 1);
                frm.addCommand(startCommand);
                exitCommand = new Command("Exit", Command.EXIT, 1);
                frm.addCommand(exitCommand);
                frm.setCommandListener(this);

                // Stop is added only to ecran, which appears only after Start, so ac is already
                // set whenever Stop arrives.
                stopCommand= new Command("Stop", Command.EXIT,1);
                ecran = new Ecran();
                ecran.addCommand(stopCommand);
                ecran.setCommandListener(this);


                }

        public void pauseApp() {}

        public void destroyApp(boolean unconditional) {}

        Player p = null;
        byte rSound[];
        actiune ac;

        public void commandAction(Command comm, Displayable disp) {
                if(comm == startCommand) {
                        // Each Start creates a new thread, which opens its own capture player.
                        ac = new actiune(this);
                        ac.start();
                        Display.getDisplay(this).setCurrent(ecran);

                        }

                else if(comm == stopCommand) {
                        // The interrupt takes effect at the worker's next sleep, which throws and
                        // sends it to the close of the player.
                        ac.interrupt();
                        Display.getDisplay(this).setCurrent(frm);
                        }

                else if (comm == exitCommand) {
                        // Clears the screen before destroyApp and notifyDestroyed end the MIDlet.
                        Display.getDisplay(this).setCurrent(null);
                        destroyApp(true);
                        notifyDestroyed();
                        }

                }
        public static class actiune extends Thread {

                private final Acorder acorder;

                /**
                 * Keeps the MIDlet so the thread can reach its tables, player and canvas.
                 */
                public actiune(Acorder acorder) {
                    this.acorder = acorder;
                }

                void actiune() {

                }
                /**
                 * Stop interrupts the thread, which then closes its player. Any I/O or media error
                 * silently ends the loop and the thread; the screen keeps its last reading.
                 */
                public void run() {
                         try {
                         int i,ok,prim;
                         int poz = 0;
                         ok=0;
                         int aux=0;
                         // Opens the microphone at rate 16000; the peak-gap formula below divides
                         // the same 16000 by a distance in bytes.
                         acorder.p = Manager.createPlayer("capture://audio?rate=16000");
                         acorder.p.realize();
                         RecordControl rc = (RecordControl) acorder.p.getControl("RecordControl");
                         ByteArrayOutputStream output = new ByteArrayOutputStream();
                         acorder.p.start();
                         prim = 0;


                         while (true) {// pauza de 500ms, apoi inregistrare de 300ms

                                 // The two sleeps are where an interrupt from Stop is raised.
                                 Thread.currentThread().sleep(500);
                                 // Resetting first makes each clip hold only this recording.
                                 output.reset();
                                 rc.setRecordStream(output);
                                 rc.startRecord();
                                 Thread.currentThread().sleep(300);
                                 rc.commit();
                                 acorder.rSound = output.toByteArray();
                                 // Each clip is read alone: no peak pairs with one left from the last
                                 // clip, and a clip without a pair reads as below 50 Hz.
                                 ok=0;
                                 aux=0;
                                 // Scans backwards from the last byte down to index 11 for bytes
                                 // equal to 127, since Byte.MAX_VALUE is the largest byte. Peaks
                                 // pair off in order, and each pair sets aux to 16000 divided by
                                 // their gap, so later pairs nearer the start overwrite earlier
                                 // ones. Peaks at 1000 and 960 give 16000 / 40 = 400.
                                 for (i=(acorder.rSound.length)-1;i>10;i--)
                                 {
                                         if (acorder.rSound[i]>=Byte.MAX_VALUE)
                                         if (ok==0) {//primul val maxim
                                             ok=1;
                                             poz=i;
                                         } else
                                         {
                                             aux = 16000/(poz-i);
                                             ok=0;
                                         }
                                 }
                                 prim=0;
                                 // Below 50 Hz the canvas gets "000" with offset 0, which puts its
                                 // marker at the centre.
                                 if(aux<50) 
                                 {
                                	 acorder.ecran.setText("000",-1,0);
                                	 acorder.ecran.repaint();
                                 continue;}
                                 
                                 
                                 // Selects the first index whose midpoint with the next note lies
                                 // above aux; prim then keeps later indices from replacing it. For
                                 // aux 400, the midpoint of 388 and 412 is 400, which is not above
                                 // it. The midpoint of 412 and 440 is 426, so i = 35 gives G#4
                                 // with offset -12 and semitone (440 - 388) / 2 = 26.
                                 for(i=0;i<74;i++){
                                	 if( (aux<(acorder.fr[i]+acorder.fr[i+1])/2) & (prim==0) ) 
                                	 {
                                		 prim=1;
                                		 // prima nota nu are vecin inferior
                                		 if (i == 0) acorder.semitone = acorder.fr[i+1]-acorder.fr[i];
                                		 else acorder.semitone = (acorder.fr[i+1]-acorder.fr[i-1])/2;
                                    	 // offset is the signed distance in Hz from the matched note,
                                    	 // and semitone the mean semitone spacing around it. For 450
                                    	 // Hz, offset = 10 and semitone = (464 - 412) / 2 = 26.
                                    	 acorder.offset = aux-acorder.fr[i];
                                    	 // The canvas turns offset relative to semitone into the
                                    	 // marker column, so a full semitone away reaches the
                                    	 // bar's edge.
                                    	 acorder.ecran.setText(acorder.not[i],acorder.semitone,acorder.offset);
                                    	 acorder.ecran.repaint();
                                	 }
                                 }
                                 
                                 
                         }

                         } catch (IOException ioe) {
                         } catch (MediaException me) {

                         }
                         catch (InterruptedException ie) {
                                 // Releases the microphone before the thread ends; IO and media
                                 // errors skip this and leave the player open.
                                 acorder.p.close();
                         }
                }

}
}
