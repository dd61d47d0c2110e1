/*
 * Holds a user's nickname, id and avatar path; the id starts as "0", and the value given to
 * setAvatarUrl is what getAvatarPath returns.
 */
package cn.milalia.recorder.media;

public class User {
	private String nickName;
	private String uid = "0";
	private String avatarPath;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarPath = avatarUrl;
	}
}
