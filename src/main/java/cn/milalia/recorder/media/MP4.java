/*
 * A local video, built by copying another video info's fields into itself.
 */
package cn.milalia.recorder.media;

import cn.milalia.core.biz.VideoInfoBase;

/** 一个本地视频，由 Recorder.listVideos 从视频信息创建 */
public class MP4 extends VideoInfoBase {

	public MP4(VideoInfoBase info) {
		info.copyTo(this);
	}
}
