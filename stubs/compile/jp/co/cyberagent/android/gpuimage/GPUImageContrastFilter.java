/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter): it keeps the contrast it is given
 * and applies no filter.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {
    private float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
