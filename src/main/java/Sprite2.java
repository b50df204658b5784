/*
 * Draws one frame of a vertical strip image. It clips to that frame's rectangle and shifts the
 * image up by the frame number times the frame height. The frame is either given by the caller,
 * taken from GameScreen.frameCount on every tick, or taken from that count every third tick. The
 * offsets move the image so the given point falls inside the frame. The clip stays set after each
 * call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    
   private Image image;
   private byte offsetX;
   private byte offsetY;
   public byte frameCount;
   private short width;
   private short height;
   
   /**
    * frameCount divides the image height, so it must be at least 1; a 120-pixel-tall image with 4
    * frames gives frames 30 pixels high. The offsets are cast to byte, so they must lie between
    * -128 and 127.
    */
   public Sprite2(final String path, final int frameCount, final int offsetX, final int offsetY) {
      super();
      image = GameScreen.loadImage(path);
      this.offsetX = (byte)offsetX;
      this.offsetY = (byte)offsetY;
      this.frameCount = (byte)frameCount;
      width = (short)image.getWidth();
      height = (short)(image.getHeight() / frameCount);
   }

   public final void drawFrame(final int frame, final Graphics graphics, final int x, final int y) {
      graphics.setClip(x - offsetX, y - offsetY, width, height);
      // Frame 2 with a height of 30 shifts the image up by 60.
      graphics.drawImage(image, x - offsetX, y - offsetY - frame * height, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * With 4 frames and a global count of 10, frame 10 % 4 = 2 is shown, which moves the image up
    * by twice the frame height.
    */
   public final void drawAt(final Graphics graphics, final int x, final int y) {
      graphics.setClip(x - offsetX, y - offsetY, width, height);
      switch (frameCount) {
         case 1: {
            graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            break;
         }
         default: {
            graphics.drawImage(image, x - offsetX, y - offsetY - GameScreen.frameCount % frameCount * height, Graphics.TOP | Graphics.LEFT);
            break;
         }
      }
   }

   /**
    * With 4 frames and a global count of 10, 10 / 3 = 3 and 3 % 4 = 3, so frame 3 is shown.
    */
   public final void drawAnimated(final Graphics graphics, final int x, final int y, final int mode) {
      graphics.setClip(x - offsetX, y - offsetY, width, height);
      switch (frameCount) {
         case 1: {
            graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            break;
         }
         default: {
            // advances one frame every three ticks
            graphics.drawImage(image, x - offsetX, y - offsetY - GameScreen.frameCount / 3 % frameCount * height, Graphics.TOP | Graphics.LEFT);
            break;
         }
      }
    }
}
