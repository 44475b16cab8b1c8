/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter): it keeps the colorLevels it is given
 * and applies no filter.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePosterizeFilter extends GPUImageFilter {
    private int colorLevels;

    public GPUImagePosterizeFilter(int colorLevels) {
        this.colorLevels = colorLevels;
    }

    public void setColorLevels(int colorLevels) {
        this.colorLevels = colorLevels;
    }
}
