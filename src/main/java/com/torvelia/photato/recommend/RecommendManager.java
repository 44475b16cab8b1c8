/*
 * Builds a single photo recommendation from every photo in the database and keeps it for later
 * reads. startRecommend runs on a background thread, picks one of seven finder methods at random,
 * stores its result in the shared static curRecommendInfo, and notifies the caller only when
 * something was found. Each finder groups or filters the photo list and returns null unless its
 * group reaches a minimum size. A null result leaves the field empty, so a later startRecommend
 * call can try again with another random choice. A non-null result blocks any further build.
 */
package com.torvelia.photato.recommend;

import android.text.TextUtils;

import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class RecommendManager {

    /**
     * Result of one finder: resName is a string resource id for the title, photos is the matching
     * group, and subtitle is set only by findHotPlace.
     */
    public static class RecommendInfo {
        public int resName;
        public ArrayList<PhotoInfo> photos;
        public String subtitle;

        public RecommendInfo(int resName, ArrayList<PhotoInfo> photos) {
            this.resName = resName;
            this.photos = photos;
        }
    }

    /**
     * Written by the worker thread in startRecommend and read through getCurRecommendInfo; it
     * stays null until a finder succeeds.
     */
    private static RecommendInfo curRecommendInfo = null;
    public static RecommendInfo getCurRecommendInfo() {
        return curRecommendInfo;
    }

    public interface OnRecommendBuilt {
        void onRecommendBuilt();
    }
    public static void startRecommend(final OnRecommendBuilt onRecommendBuilt) {

        // Returns at once if the callback is null or a recommendation was already built, so at
        // most one is kept per process.
        if (onRecommendBuilt == null || curRecommendInfo != null) {
            return;
        }

        // get all the photos in db
        new Thread(new Runnable() {
            @Override
            public void run() {


                ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
                PhotoManager.getInstance().getAllPhotos(photos);

                Random r = new Random();
                // Values 0 to 6 are equally likely, one for each case below, so each call tries
                // just one finder.
                int algorithm = r.nextInt(7);

                // randomly selecting the recommendation to build
                switch (algorithm) {
                    case 0:
                        // hot place
                        curRecommendInfo = findHotPlace(photos);
                        break;

                    case 1:
                        // filtered photos
                        curRecommendInfo = findArtist(photos);
                        break;

                    case 2:
                        // leaving day
                        RecommendManager.RecommendInfo hotPlace = findHotPlace(photos);
                        // find it only if the hot place exists
                        if (hotPlace != null) {
                            // The first photo grouped under the hottest place location string
                            // serves as home; if it has no coordinates, no leaving-day search is
                            // done.
                            float[] homeLatLng = hotPlace.photos.get(0).getLatLng();
                            if (homeLatLng != null) {
                                curRecommendInfo = findLeavingDay(photos, homeLatLng);
                            }
                        }
                        break;
                    case 3:
                        // hot time
                        int[] clusterTypes = {
                                Calendar.DAY_OF_YEAR,
                                Calendar.WEEK_OF_YEAR,
                                Calendar.MONTH};
                        // Minimum group size for each cluster type at the same index: 20 photos
                        // for a day, 40 for a week, 50 for a month.
                        int[] clusterTypesThreshold = {
                                20,
                                40,
                                50};
                        // randomly pick one from the cluster types
                        int clusterIndex = r.nextInt(clusterTypes.length);
                        curRecommendInfo =
                                findHotTime(photos, clusterTypes[clusterIndex], clusterTypesThreshold[clusterIndex]);
                        break;
                    case 4:
                        // find your best shot
                        curRecommendInfo = findBestShot(photos);
                        break;
                    case 5:
                        // find photos taken at a specific time of day
                        int[] startHours = {
                                11,        //  11AM
                                18,        //  6PM
                                2        //  2AM
                        };
                        int[] endHours = {
                                13,        //  1PM
                                20,        //  8PM
                                6        //  6AM
                        };
                        int[] resTitles = {
                                R.string.recommend_lunch_time,
                                R.string.recommend_dinner_time,
                                R.string.recommend_dawn_time
                        };
                        // One index picks the start hour, end hour and title together, so the
                        // three arrays must keep the same length and order.
                        int timeIndex = r.nextInt(startHours.length);
                        curRecommendInfo =
                                findSpecificTime(photos,
                                        startHours[timeIndex], endHours[timeIndex],
                                        5, // show if at least 5 photos found
                                        resTitles[timeIndex]);
                        break;
                    case 6:
                        // find selfie
                        curRecommendInfo = findSelfie(photos);
                        break;
                }

                // The callback runs on this worker thread, not the caller's thread, and is skipped
                // when the chosen finder found nothing.
                if (curRecommendInfo != null) {
                    onRecommendBuilt.onRecommendBuilt();
                }
            }
        }).start();
    }

    /**
     * Collects photos with at least one user tag that has the filter property; the inner break
     * adds each photo once even if it has several such tags. At least 10 are needed.
     */
    private static RecommendInfo findArtist(ArrayList<PhotoInfo> photos) {

        RecommendInfo ri = null;

        if (photos.size() > 0) {

            ArrayList<PhotoInfo> filteredPhotos = new ArrayList<PhotoInfo>();
            ArrayList<TagInfo> tagInfoArrayList = new ArrayList<TagInfo>();

            // collect the photos tagged with a filter
            for (PhotoInfo p : photos) {
                tagInfoArrayList.clear();
                p.getUserTagInfos(tagInfoArrayList);
                for (TagInfo tg : tagInfoArrayList) {
                    if(tg.hasProperty(TagInfo.PROPERTY_FILTER)){
                        filteredPhotos.add(p);
                        break;
                    }
                }
            }
            if (filteredPhotos.size() >= 10) {
                ri = new RecommendInfo(R.string.recommend_filtered, filteredPhotos);
            }
        }

        return ri;
    }

    /**
     * Both hour bounds are inclusive on HOUR_OF_DAY, so 11 to 13 accepts 13:59. The range does not
     * wrap past midnight, so startHour must not exceed endHour. Photos without a date are skipped.
     */
    private static RecommendInfo findSpecificTime(ArrayList<PhotoInfo> photos, int startHour, int endHour, int threshold, int resStrTitle) {
        RecommendInfo ri = null;

        if (photos.size() > 0) {

            ArrayList<PhotoInfo> selPhotos = new ArrayList<PhotoInfo>();

            // collect the photos taken within the hour range
            for (PhotoInfo p : photos) {
                Calendar cal = p.getPhotoDate();
                if (cal == null) {
                    continue;
                }
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                if (hourOfDay >= startHour && hourOfDay <= endHour) {
                    selPhotos.add(p);
                }
            }
            if (selPhotos.size() >= threshold) {
                ri = new RecommendInfo(resStrTitle, selPhotos);
            }
        }

        return ri;
    }

    /**
     * Unlike the other finders, a single selfie-tagged photo is enough to return a result.
     */
    public static RecommendInfo findSelfie(ArrayList<PhotoInfo> photos) {

        RecommendInfo ri = null;

        if (photos.size() > 0) {

            ArrayList<PhotoInfo> selfies = new ArrayList<PhotoInfo>();
            ArrayList<TagInfo> tagInfoArrayList = new ArrayList<TagInfo>();

            // collect the photos tagged as selfie
            for (PhotoInfo p : photos) {
                tagInfoArrayList.clear();
                p.getUserTagInfos(tagInfoArrayList);
                for (TagInfo tg : tagInfoArrayList) {
                    if(tg.hasProperty(TagInfo.PROPERTY_SELFIE)){
                        selfies.add(p);
                        break;
                    }
                }
            }
            if (selfies.size() > 0) {
                ri = new RecommendInfo(R.string.recommend_selfie, selfies);
            }
        }

        return ri;
    }

    /**
     * Groups runs of adjacent dated photos that share the same year and clusterFactor field, then
     * keeps the largest run. A period that shows up in two separate runs is counted as two groups,
     * so the result depends on the order of the list. With run sizes 3, 25 and 25, the strict
     * comparisons keep the first run of 25.
     */
    private static RecommendInfo findHotTime(ArrayList<PhotoInfo> photos, int clusterFactor, int clusterTypesThreshold) {

        RecommendInfo ri = null;

        if (photos.size() > 0) {

            ArrayList<PhotoInfo> hotDayPhotos = new ArrayList<PhotoInfo>();
            ArrayList<PhotoInfo> curDayPhotos = new ArrayList<PhotoInfo>();

            int curYear = 0;
            int curDay = 0;

            // cluster the photos per time period
            for (PhotoInfo p : photos) {
                if (p.getPhotoDate() == null) {
                    continue;
                }

                // Zero year and zero field mark that no dated photo has been seen yet, so the
                // first dated photo opens the first run.
                if (curYear == 0 && curDay == 0) {
                    Calendar c = p.getPhotoDate();
                    curYear = c.get(Calendar.YEAR);
                    curDay = c.get(clusterFactor);
                    curDayPhotos.add(p);
                } else {
                    Calendar c = p.getPhotoDate();
                    if (c.get(Calendar.YEAR) != curYear || c.get(clusterFactor) != curDay) {
                        // When the period changes, the run that just ended replaces the best one
                        // only if it is strictly larger.
                        if (hotDayPhotos.size() < curDayPhotos.size()) {
                            hotDayPhotos.clear();
                            hotDayPhotos.addAll(curDayPhotos);
                        }
                        curDayPhotos.clear();
                        curYear = c.get(Calendar.YEAR);
                        curDay = c.get(clusterFactor);
                    }
                    curDayPhotos.add(p);
                }
            }

            // The last run is never compared inside the loop, so it is checked here before the
            // threshold test.
            if (curDayPhotos.size() > hotDayPhotos.size()) {
                if (curDayPhotos.size() >= clusterTypesThreshold) {
                    ri = new RecommendInfo(R.string.recommend_hot_time, curDayPhotos);
                }
            } else {
                if (hotDayPhotos.size() >= clusterTypesThreshold) {
                    ri = new RecommendInfo(R.string.recommend_hot_time, hotDayPhotos);
                }
            }
        }

        return ri;
    }

    /**
     * Looks for a group of at least 5 photos taken 30 km or more from home and near each other.
     * Photos closer than 30 km to home are ignored. The first far photo sets the reference point.
     * A later photo more than 30 km farther from home than the current maximum starts a new group,
     * and the previous group is saved if it already had 5. Any other far photo joins only if it
     * lies within 30 km of the reference point.
     */
    private static RecommendInfo findLeavingDay(ArrayList<PhotoInfo> photos, float[] homeLatLng) {
        RecommendInfo ri = null;

        final double LEAVING_THRESHOLD = 30000;       // 30Km

        if (photos.size() > 0) {

            final int LEAVING_DAY_THRESHOLD = 5;

            ArrayList<PhotoInfo> leavingDate = new ArrayList<PhotoInfo>();
            ArrayList<PhotoInfo> leavingDateSav = new ArrayList<PhotoInfo>();

            float[] latLng;
            double distance, maxDistance = 0;
            float[] leavingGPS = new float[2];

            for (PhotoInfo p : photos) {

                latLng = p.getLatLng();
                if (latLng != null) {

                    distance = PhotoUtil.GPS2M(homeLatLng[0], homeLatLng[1], latLng[0], latLng[1]);

                    // search for leaving dates
                    if (distance < LEAVING_THRESHOLD) {
                        continue;
                    } else if (maxDistance == 0) {
                        maxDistance = distance;
                        leavingGPS = latLng;
                        leavingDate.add(p);
                    }
                    // a new maxDistance and leavingGPS found
                    else if (distance > maxDistance + LEAVING_THRESHOLD) {
                        maxDistance = distance;
                        leavingGPS = latLng;
                        // keep the previous leaving dates if there are enough of them
                        if (leavingDate.size() >= LEAVING_DAY_THRESHOLD) {
                            leavingDateSav.clear();
                            leavingDateSav.addAll(leavingDate);
                        }
                        leavingDate.clear();
                        leavingDate.add(p);
                    }
                    // keep adding to leaving dates of the same place
                    else {
                        if (PhotoUtil.GPS2M(leavingGPS[0], leavingGPS[1], latLng[0], latLng[1]) <= LEAVING_THRESHOLD) {
                            leavingDate.add(p);
                        }
                    }
                }
            }

            // The most recent group wins when it has 5 photos; otherwise the last saved group is
            // used.
            if (leavingDate.size() >= LEAVING_DAY_THRESHOLD) {
                ri = new RecommendInfo(R.string.recommend_leaving_day, leavingDate);
            } else if (leavingDateSav.size() >= LEAVING_DAY_THRESHOLD) {
                ri = new RecommendInfo(R.string.recommend_leaving_day, leavingDateSav);
            }
        }

        return ri;
    }

    /**
     * Gathers photos whose date is less than 20000 ms after the next dated photo in list order,
     * computed as previous minus current. At least 20 such photos are needed.
     */
    private static RecommendInfo findBestShot(ArrayList<PhotoInfo> photos) {
        RecommendInfo ri = null;

        if (photos.size() > 0) {

            final long BESTSHOT_THRESHOLD = 20000;       // 20s
            final int BESTSHOT_THRESHOLD_COUNT = 20;
            ArrayList<PhotoInfo> bestShots = new ArrayList<PhotoInfo>();

            PhotoInfo prevPhoto = null;
            Calendar prevPhotoDate = null;
            boolean added = false;

            int index = 0;

            // find photos having time difference less than 20s
            for (PhotoInfo ph : photos) {
                if (ph.getPhotoDate() == null) {
                    continue;
                }
                // The index only marks the first dated photo, which becomes the previous photo
                // without being compared.
                if (index == 0) {
                    prevPhotoDate = ph.getPhotoDate();
                    prevPhoto = ph;
                    ++index;
                    continue;
                } else {
                    Calendar c = ph.getPhotoDate();
                    if (prevPhotoDate.getTimeInMillis() - c.getTimeInMillis() < BESTSHOT_THRESHOLD) {
                        // The added flag stops a chained photo from being added twice. With A, B
                        // and C each 5 s apart, the pair A,B adds both, and the pair B,C adds only
                        // C.
                        if (!added) {
                            bestShots.add(prevPhoto);
                        }
                        bestShots.add(ph);
                        added = true;
                    } else {
                        added = false;
                    }
                    prevPhoto = ph;
                    prevPhotoDate = ph.getPhotoDate();
                }

                ++index;
            }

            if (bestShots.size() >= BESTSHOT_THRESHOLD_COUNT) {
                ri = new RecommendInfo(R.string.recommend_find_your_best_shot, bestShots);
            }
        }
        return ri;
    }

    /**
     * Groups photos by their exact non-empty location string and tracks the largest group while
     * filling the map. The strict comparison gives a tie to the place that reached the count
     * first. At least 10 photos are needed at that place.
     */
    private static RecommendInfo findHotPlace(ArrayList<PhotoInfo> photos) {

        RecommendInfo ri = null;

        if (photos.size() > 0) {

            final int HOTPLACE_THRESHOLD = 10;

            String hottestPlace = null;
            int hottestCount = 0;

            HashMap<String, ArrayList<PhotoInfo>> photosPerPlace =
                    new HashMap<String, ArrayList<PhotoInfo>>();
            // cluster the photos per place
            for (PhotoInfo p : photos) {
                String loc = p.getLocationString();
                if (loc == null || loc.equals("")) {
                    continue;
                }
                ArrayList<PhotoInfo> locPhotos = photosPerPlace.get(loc);
                if (locPhotos == null) {
                    locPhotos = new ArrayList<PhotoInfo>();
                    photosPerPlace.put(loc, locPhotos);
                }
                locPhotos.add(p);

                if (hottestCount < locPhotos.size()) {
                    hottestCount = locPhotos.size();
                    hottestPlace = loc;
                }
            }

            // recommend the hot place if count >= threshold
            if (hottestCount >= HOTPLACE_THRESHOLD) {
                ri = new RecommendInfo(R.string.recommend_hot_place, photosPerPlace.get(hottestPlace));

                // Splits the location on line breaks and inserts each line at the front, which
                // reverses the order. After trimming to two entries, "A\nB\nC" becomes the
                // subtitle "C, B".
                String[] arrLocs = hottestPlace.split("[\\r\\n]+");
                ArrayList<String> locs = new ArrayList<String>();
                for (String l : arrLocs) {
                    locs.add(0, l);
                }


                while (locs.size() > 2) {
                    locs.remove(locs.size() - 1);
                }
                ri.subtitle = TextUtils.join(", ", locs);
            }
        }

        return ri;
    }
}
