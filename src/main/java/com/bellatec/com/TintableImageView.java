/*
 * An ImageView that tints its drawable through a colour filter taken from a ColorStateList. Both
 * constructors call loadAttributes, which reads the tint attribute as a colour resource or an
 * inline colour and applies it. drawableStateChanged reapplies the filter for stateful lists so
 * the colour follows pressed or focused states. applyTintList replaces the list and mode at
 * runtime, and passing null clears the filter.
 */
package com.bellatec.com;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	
	/**
	 * Default mode for tints set in XML, since loadAttributes reads no mode.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
    }

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
    }

	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has one colour, so only stateful lists need reapplying on each state
        // change.
        if (this.tintList != null && this.tintList.isStateful()) this.applyTint();
    }
	
	public final void applyTintList(ColorStateList tint, PorterDuff.Mode mode) {
		this.tintList = tint;
		this.tintMode = mode;
		
		if (tint != null){
			// A colour of 0 is used when no entry in the list matches the current drawable state.
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
			
			invalidate();
		} else {
			// The mode is still stored, so a later stateful update uses the new mode.
			super.clearColorFilter();
		}
	}

    private void applyTint() {
        if (this.tintList != null)
            setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
    }
    
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
    	try {
    		// With a null context, no attributes are read and no tint is applied.
    		if (context != null) {
    			TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs,R.styleable.TintableImageView,defStyle,0);

    			int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
    			// A resource id is resolved through AppCompatResources. Without one, the attribute
    			// is read as an inline colour or a colour list.
    			this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : attributes.getColorStateList(R.styleable.TintableImageView_tint);
    			attributes.recycle();

    			applyTint();
    		}
    	} catch (Resources.NotFoundException e) {}
    }
    
}
