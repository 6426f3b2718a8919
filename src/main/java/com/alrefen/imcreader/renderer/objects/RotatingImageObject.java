/*
 * Shows the images listed under the object JSON's "images" key one at a time in an ImageView and
 * steps through them, wrapping at both ends, either when the user drags or on each repeat of a
 * short looping animation. setUpStandardProperties reads the flags first. In full-screen mode it
 * only adds a click handler that opens FullScreenRotatingImage; otherwise it builds the view,
 * attaches the touch handler, and then calls setupAnimation. nextImage and previousImage share
 * currentImage, imageAmount and imagesJson, which must be filled in before either one runs.
 */
package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * 
 * Rotating Image Object
 * 
 * Cycles through a set of images, by swiping or on a looping animation, to create a rotating effect
 * 
 * Also has fullscreen option to use FullScreenRotatingImage
 * 
 * 
 */
@SuppressLint("ClickableViewAccessibility")
public class RotatingImageObject extends InteractiveObject {  
    
    // ---------------------------------------------- Private Variables ---------------------------------------------- //
    private JsonObject imagesJson;
    /**
     * Index of the shown image, from 0 to imageAmount - 1. It doubles as the JSON key of that
     * image, so "0" is the first one.
     */
    private int currentImage = 0;
    /**
     * Number of entries in imagesJson. Stepping assumes the keys run "0" to imageAmount - 1 with
     * no gaps.
     */
    private int imageAmount;
    private boolean isFullScreen;
    private ImageView imageView;
    private Animation animation;
    
    private float mLastTouchX;
    private float mLastTouchY;
    private GestureDetector mGestureDetector;
    
    private int autoLoop = 99;
    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    
    
    // ---------------------------------------------- Overridden Methods ---------------------------------------------- //
    
    public RotatingImageObject(Context context) {
        super(context);
    }
    
    @SuppressWarnings("deprecation")
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        
        // "fullScreen" is read after "fullScreenOnly", so when both keys are present the value of
        // "fullScreen" decides the mode.
        if(objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()) {
            isFullScreen = (objectJson.get("fullScreenOnly").getAsInt() != 0);
        }
        
        if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull()) {
            isFullScreen = (objectJson.get("fullScreen").getAsInt() != 0);
        }
        
        if (objectJson.get("loop") != null && !objectJson.get("loop").isJsonNull()) {
            // 1 or -1 gives one repeat, and 99 or -99 repeats forever. The sign picks the
            // direction: positive steps forward, negative steps back. Any other value sets no
            // repeat count and does nothing on repeat. With the key absent or null, the default 99
            // rotates forward endlessly.
            this.autoLoop = objectJson.get("loop").getAsInt();
        }
        
        // In full-screen mode no ImageView or animation is created here; the object only reacts to
        // a click.
        if (isFullScreen) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startFullScreenActivity();
                }
            });  
        
        } else {
                @SuppressWarnings("deprecation")
    
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        
                        imageView = new ImageView(getContext());
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        
                        if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull()) {
                            imagesJson = objectJson.getAsJsonObject("images");
                            // imagesJson is only set when "images" is present. The stepping
                            // methods read it, so a JSON without images must not reach them.
                            imageAmount = imagesJson.entrySet().size();
                            
                            JsonObject imageJson = imagesJson.get(String.valueOf(0)).getAsJsonObject();
                            String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + imageJson.get("path").getAsString()).replace("//", "/");       
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                            
                            
                            // A first image that is missing or cannot be decoded leaves the view empty.
                            if (bitmap != null) {
                                // The image is first scaled to fill the screen width, then shrunk
                                // to fit the height if needed. Example: on a 1080x1920 screen a
                                // 540x2000 bitmap gets scale 2, which would make it 4000 tall, so
                                // scale becomes 1920/2000 = 0.96, giving 518x1920.
                                float scale = (float) SupportUtilities.getScreenWidth(getContext()) / bitmap.getWidth();
                            
                                       
                                if ((bitmap.getHeight() * scale) > SupportUtilities.getScreenHeight(getContext())) {
                                    scale = (float) SupportUtilities.getScreenHeight(getContext()) / bitmap.getHeight();
                                }
                            
                                int aspectWidth = Math.round(bitmap.getWidth() * scale);
                                int aspectHeight = Math.round(bitmap.getHeight() * scale);
                    
                                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, aspectWidth, aspectHeight, false));
                            }
                        }

                        imageView.setOnTouchListener(new OnTouchListener() {
                                
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Masking drops the pointer-index bits, so a secondary pointer's
                                // down or up event does not match these cases.
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN:
                                    final float x = event.getX();
                                    final float y = event.getY();
                                    // Pressing down stops the auto-rotation so it does not fight
                                    // the drag; ACTION_UP puts the animation back.
                                    imageView.clearAnimation();
                                    mLastTouchX = x;
                                    mLastTouchY = y;    
                                    break;
                                    
                                    case MotionEvent.ACTION_MOVE:
                                    
                                    final float xTemp = event.getX(0);
                                    final float yTemp = event.getY(0);
                                
                                    // Each move event steps exactly one image, however far the
                                    // finger travelled. A decrease in x steps back, and an
                                    // increase or no change steps forward.
                                    if(mLastTouchX > xTemp) {
                                        previousImage();
                                    } else {
                                        nextImage();
                                    }
                                
                                    mLastTouchX = xTemp;
                                    mLastTouchY = yTemp; 
                                    break;
                                    
                                    case MotionEvent.ACTION_UP:
                                    imageView.setAnimation(animation);
                                    break;
                                }
                                // Returning true consumes the down event, which is what lets this
                                // listener go on receiving the move and up events of the same
                                // gesture.
                                return true;
                            }
                            
                        });
                        
                        addView(imageView);
                    
                    }
                    
                };
                
                t.run();
                
                setupAnimation();
                
                imageView.setAnimation(animation);
                    
            }    
    
    }
    
    
    private void setupAnimation() {
        // This Animation overrides nothing but start, which just calls super. It changes no
        // drawing and only acts as a timer whose repeat callback advances the image.
        animation = new Animation() {
            @Override
            public void start() {
                super.start();
            }
        };
        
        // With a repeat count set, each 100 ms cycle fires onAnimationRepeat once, so an infinite
        // loop changes the image about ten times a second.
        animation.setDuration(100);
        animation.start();
        
        if (autoLoop == 1 || autoLoop == -1) {
            animation.setRepeatCount(1);
        }
        
        if (autoLoop == 99 || autoLoop == -99) {
            animation.setRepeatCount(Animation.INFINITE);
        }
        
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                switch(autoLoop) {
                    case -1:
                        previousImage();
                        break;
                    case 1:
                        nextImage();
                        break;
                    case -99:
                        previousImage();
                        break;
                    case 99:
                        nextImage();
                        break;
                    default:
                        break;
                }
            }
            
        });
        // The animation is bound to imageView here, so this method must run after the view has
        // been created.
        imageView.setAnimation(animation);
    }
    
    
    private void nextImage() {
        if (currentImage + 1 < imageAmount) {
            // Forward step. Example with 3 images: currentImage goes 0 to 1 to 2, then the else
            // branch resets it to 0. A file that fails to decode gives a null bitmap, which
            // empties the view.
            JsonObject imageJson = imagesJson.get(String.valueOf(currentImage + 1)).getAsJsonObject();
            // This branch takes the issue ID from the context cast to RendererActivity, so the
            // view must be hosted by that activity. The other branches use IssuePDF.
            String imagePath = FileHelper.getDownloadDirectory(((RendererActivity) getContext()).getCurrentIssueID().toString(), MainActivity.proofingEnabled) + ("/" + imageJson.get("path").getAsString()).replace("//", "/");       
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);  
            currentImage++;
            imageView.setImageBitmap(bitmap);       
        } else {
            // Wrap around to the first image
            currentImage = 0;
            JsonObject imageJson = imagesJson.get(String.valueOf(currentImage)).getAsJsonObject();
            String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + imageJson.get("path").getAsString()).replace("//", "/");       
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);  
            imageView.setImageBitmap(bitmap);   
        }
    }
    
    
    private void previousImage() {
        // Backward step with wrap. Example with 3 images: from 0 it jumps to index 2, and from 2
        // it decrements to 1 before loading.
        if (currentImage == 0) {
            JsonObject imageJson = imagesJson.get(String.valueOf(imageAmount - 1)).getAsJsonObject();
            String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + imageJson.get("path").getAsString()).replace("//", "/");       
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);      
            currentImage = imageAmount - 1; 
            imageView.setImageBitmap(bitmap);  
        } else {
            currentImage--;
            JsonObject imageJson = imagesJson.get(String.valueOf(currentImage)).getAsJsonObject();
            String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + imageJson.get("path").getAsString()).replace("//", "/");       
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);      
            imageView.setImageBitmap(bitmap);   
        }
    }
    
    /**
     * startFullScreenActivity
     *
     * starts the additional object associated with the object json for full screen viewing
     */
    public void startFullScreenActivity() {              
        Intent intent = new Intent(getContext(), FullScreenRotatingImage.class);
        // The full JSON of this object is passed as a string, so the full-screen activity rebuilds
        // its image list from the same data.
        intent.putExtra("JSON_STRING", objectJson.toString());
        getContext().startActivity(intent);     
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stops the parent from taking over the gesture midway, for example a paging container, so
        // horizontal drags keep reaching the image's touch listener.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }  
}
