/*
 * Defines the list of camera filters and builds GPUImage filters from it, then scales their
 * strength from a percentage. A static FilterList holds three parallel lists (names, types and
 * ranges) that addFilter keeps in step. initFilterList replaces that list as a whole.
 * createFilterForType and FilterAdjuster find a type's range through rangeOf, which looks the type
 * up in the current list, so initFilterList must run before any call that needs a range; otherwise
 * indexOf returns -1 and get throws.
 */
package com.torvelia.libs.ui;

import android.content.Context;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * The camera filters: a name, a type and a strength range per filter, in the order the camera
 * steps through them. Index 0 is the unfiltered "Original". A range whose start equals its end
 * means the filter has no strength to adjust.
 */
public class GPUImageFilterTools {

    /**
     * The declaration order here does not set the stepping order; initFilterList sets that.
     */
    public enum FilterType {
        ORIGINAL, SEPIA, GRAYSCALE, CONTRAST, BRIGHTNESS, SATURATION, VIGNETTE, POSTERIZE
    }

    public static class Range {
        public float start;
        public float end;
        public float initValue;

        public Range(float start, float end, float initValue) {
            this.start = start;
            this.end = end;
            this.initValue = initValue;
        }
    }

    /**
     * Index i in all three lists describes the same filter, so entries should be added only
     * through addFilter to keep the lists aligned.
     */
    public static class FilterList {
        public List<String> names = new ArrayList<String>();
        public List<FilterType> filters = new ArrayList<FilterType>();
        public List<Range> ranges = new ArrayList<Range>();

        public void addFilter(String name, FilterType filter, Range range) {
            names.add(name);
            filters.add(filter);
            ranges.add(range);
        }
    }

    /**
     * Reassigned by initFilterList, so lookups always read whichever list is current at the time
     * of the call.
     */
    public static FilterList filters = new FilterList();

    /**
     * Builds a new list each time, so calling it on every camera start adds no duplicates.
     */
    public static void initFilterList() {
        FilterList list = new FilterList();
        list.addFilter("Original", FilterType.ORIGINAL, new Range(0, 0, 0));
        list.addFilter("Sepia", FilterType.SEPIA, new Range(0.0f, 2.0f, 1.0f));
        list.addFilter("Grayscale", FilterType.GRAYSCALE, new Range(0, 0, 0));
        list.addFilter("Contrast", FilterType.CONTRAST, new Range(0.0f, 4.0f, 1.5f));
        list.addFilter("Brightness", FilterType.BRIGHTNESS, new Range(-1.0f, 1.0f, 0.2f));
        list.addFilter("Saturation", FilterType.SATURATION, new Range(0.0f, 2.0f, 1.5f));
        list.addFilter("Vignette", FilterType.VIGNETTE, new Range(0.0f, 0.75f, 0.3f));
        list.addFilter("Posterize", FilterType.POSTERIZE, new Range(1, 50, 10));
        filters = list;
    }

    /**
     * Uses the first entry of the type; a type missing from the list gives index -1 and get
     * throws.
     */
    private static Range rangeOf(FilterType type) {
        return filters.ranges.get(filters.filters.indexOf(type));
    }

    /**
     * Each call makes a new filter set to the type's initial strength.
     */
    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case SEPIA:
                return new GPUImageSepiaFilter(rangeOf(type).initValue);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case CONTRAST:
                return new GPUImageContrastFilter(rangeOf(type).initValue);
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(rangeOf(type).initValue);
            case SATURATION:
                return new GPUImageSaturationFilter(rangeOf(type).initValue);
            case VIGNETTE:
                // Centred on the image in black. The start comes from the range's initial value,
                // and the end stays at 0.75, the range's upper bound, so adjusting moves only the
                // start.
                return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] {0.0f, 0.0f, 0.0f}, rangeOf(type).initValue, 0.75f);
            case POSTERIZE:
                // The cast truncates the float; the initial value of 10 converts exactly.
                return new GPUImagePosterizeFilter((int) rangeOf(type).initValue);
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * Sets a filter's strength from a percentage of its type's range: start + (end - start) *
     * percent / 100. Types without a range ignore it.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;
        private final FilterType type;

        /**
         * The filter must be one that createFilterForType made for this same type, because adjust
         * casts it to the class that matches the type.
         */
        public FilterAdjuster(GPUImageFilter filter, FilterType type) {
            this.filter = filter;
            this.type = type;
        }

        public void adjust(int percent) {
            Range range = rangeOf(type);
            // Returns early for Original and Grayscale, whose ranges are 0 to 0.
            if (range.start == range.end)
                return;

            // For example, contrast at 50 gives 0 + 4.0 * 50 / 100 = 2.0, and brightness at 25
            // gives -1 + 2.0 * 25 / 100 = -0.5.
            float value = range.start + (range.end - range.start) * percent / 100;
            switch (type) {
                case SEPIA:
                    ((GPUImageSepiaFilter) filter).setIntensity(value);
                    break;
                case CONTRAST:
                    ((GPUImageContrastFilter) filter).setContrast(value);
                    break;
                case BRIGHTNESS:
                    ((GPUImageBrightnessFilter) filter).setBrightness(value);
                    break;
                case SATURATION:
                    ((GPUImageSaturationFilter) filter).setSaturation(value);
                    break;
                case VIGNETTE:
                    ((GPUImageVignetteFilter) filter).setVignetteStart(value);
                    break;
                // The color levels must be whole numbers, so the value is rounded: 50 percent
                // gives 1 + 49 * 0.5 = 25.5, which rounds to 26.
                case POSTERIZE:
                    ((GPUImagePosterizeFilter) filter).setColorLevels(Math.round(value));
                    break;
                default:
                    break;
            }
        }
    }
}
