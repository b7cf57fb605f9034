/*
 * A full-size, transparent layout that registers itself in IcoApp's object table, is attached to
 * its parent by handle, and draws by replaying a byte command list through IcoGdi. setCmdList
 * copies a new list and requests a redraw from any thread, and onDraw replays the list.
 * willNotDraw posts the prebuilt redraw message whenever there is nothing to draw yet. release
 * frees the registration and the message and drops the list.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IcoMainFrame extends RelativeLayout {

    protected IcoNativeObject icoObj = null;
    public IcoMsg redrawMsg = null;
    public byte[] cmdList = null;
  
    public IcoMainFrame(Context context, int jid, int handle) {
      
        super(context);
      
        initialize(jid, handle);
      
    }
  
    public void addChildView(View view) {
      
        // Children are compared by identity, so adding the same view twice adds it only once.
        Ensure.check(view != null);
      
        boolean contains = false;
      
        for (int index = 0, length = getChildCount(); index < length; index++) {
          
            View child = getChildAt(index);
          
            if (child == view) {
              
                contains = true;
              
            }
          
        }
      
        if (!contains) {
          
            addView(view);
          
        }
      
    }
  
    public int getFrameHeight() {
        return getHeight();
    }
  
    public int getJid() {
      
        return icoObj.jid;
      
    }
  
    public void toScreenCoords(int[] p) {
      
        IcoApp.iMain_ClientToScreen(this, p);
      
    }
  
    public void getSize(int[] size) {
      
        // The array must have at least two slots; width goes in index 0 and height in index 1.
        size[0] = getWidth();
        size[1] = getHeight();
      
    }
  
    public int getFrameWidth() {
        return getWidth();
    }
  
    public void release() {
      
        if (icoObj != null) {
            icoObj.destroy();
          
            icoObj = null;
        }
      
        if (redrawMsg != null) {
          
            redrawMsg.release();
            redrawMsg = null;
          
        }
      
        cmdList = null;
      
    }
  
    public void initialize(int jid, int handle) {
      
        icoObj = new IcoNativeObject();
      
        // The jid must be stored before the redraw message is built, because getJid reads it.
        icoObj.jid = IcoApp.iMain_AddJavaObj(this);
        icoObj.handle = handle;
        icoObj.altHandle = handle;
        icoObj.setDebugName(toString());
      
        // The redraw message carries this frame's jid, so posting it targets this frame.
        redrawMsg = new IcoMsg(5, getJid());
      
        IcoApp.iMain_AddToParent(this, icoObj.handle);
      
        // These params fill the parent in both directions, with no offset.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
      
        params.leftMargin = 0;
        params.topMargin = 0;
      
        setLayoutParams(params);
      
        // My default.
      
        setShown(-1);
        setBackgroundColor(Color.TRANSPARENT);
        setAlpha(1.0f);

        // Without this, a ViewGroup skips onDraw, and the command list would never be replayed.
        setWillNotDraw(false);

    }

    public void setCmdList(int cmdListLen, ByteBuffer cmdListBuffer, boolean lockCoordinates) {

        // Exactly cmdListLen bytes are copied from index 0, so the buffer must hold at least that
        // many. postInvalidate lets the call come from a non-UI thread.
        cmdList = new byte[cmdListLen];
        ((Buffer) cmdListBuffer).rewind();
        cmdListBuffer.get(cmdList, 0, cmdListLen);

        postInvalidate();

    }

    public void removeChildView(View view) {

        Ensure.check(view != null);

        removeView(view);

    }

    public void setShown(int shown) {
      
        // Only -1 makes the frame visible; every other value hides it, keeping its layout space.
        setVisibility(shown == -1 ? VISIBLE : INVISIBLE);
      
    }

    @Override
    protected void onDraw(Canvas canvas) {
      
        // Nothing is replayed while the frame has zero width or height, for example before its
        // first layout.
        if ((getFrameWidth() > 0) && (getFrameHeight() > 0)) {
          
            IcoGdi.PlayCmdList(cmdList, canvas);
          
        }
      
    }
  
    @Override
    public boolean willNotDraw() {
      
        // A null or empty list posts another redraw message on every call, until setCmdList
        // supplies commands.
        boolean willNotDraw = (cmdList == null) || (cmdList.length == 0);
      
        if (willNotDraw) {
          
            // Insert 1 IcoMsg requiring redraw...
          
            if (redrawMsg != null) {
              
                IcoApp.iMain_PostIcoCmd(redrawMsg);
              
            }
          
        }
      
        return willNotDraw;
      
    }
  
}
