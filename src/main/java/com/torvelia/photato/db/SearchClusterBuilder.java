/*
 * Sorts photos into SearchClusters by their tags and keeps untagged photos in one separate cluster
 * that is placed last.
 */
package com.torvelia.photato.db;

import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;

public class SearchClusterBuilder {
	ArrayList<SearchCluster> clusters;
	SearchCluster noTagCluster;

	public SearchClusterBuilder() {
		clusters = new ArrayList<SearchCluster>();
	}
	
	public ArrayList<SearchCluster> getClusters() {
		// The untagged cluster is appended on each call, so call this once after the last
		// addPhoto.
		if(noTagCluster != null ) {
			clusters.add(noTagCluster);
		}
		return clusters;
	}

	public void addPhoto(PhotoInfo p, ArrayList<String> searchTags) {
		if(p.getTagLength() == 0) {
			if(noTagCluster == null) {
				noTagCluster = new SearchCluster(p,searchTags);
			}
			noTagCluster.addItem(p);
			return ;
		}
		boolean added = false;
		// A photo joins the first cluster whose representative photo has the same tags; otherwise
		// it starts a new cluster.
		for (SearchCluster c : clusters) {
			if (c.hasSameTag(p)) {
				c.addItem(p);
				added = true;
				break;
			}
		}

		if (added == false) {
			SearchCluster newC = new SearchCluster(p, searchTags);
			newC.addItem(p);
			clusters.add(newC);
		}
	}
}
