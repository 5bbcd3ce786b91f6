package com.zenraren.pvs;

import java.io.Serializable;

public class GameDetail implements Serializable {
	public String gameId;
	public String gameLib;
	public String gameName;
	public String url;
	public int gameType;
	public int netType;
	public String savePath;
	public long size;
	public String version;
	public String level;
	public String forceUpdate;
	public String icon;
	public int cid;
	public String cfgPath;
	public int downloadType;
	public boolean patch;
	public String omd5;
	public String nmd5;
	public String dmd5;
	public boolean autoDownload;
	public String notifyTitle;
	public String notifyMsg;
	public int flag;
	public int downloadStatus;
	public int sid;
	public int gameTime;
	public String appProvider;
	public String sortLetters = "";
	public boolean isAd;

	public GameDetail() {
	}

	@Override
	public String toString() {
		return "GameDetail [gameId=" + gameId + ", gameLib=" + gameLib
				+ ", gameName=" + gameName + ", url=" + url + ", gameType="
				+ gameType + ", nettype=" + netType + ", savePath=" + savePath
				+ ", size=" + size + ", version=" + version + ", level="
				+ level + ", forceUpdate=" + forceUpdate + ", icon=" + icon
				+ ", cid=" + cid + ", cfgPath=" + cfgPath + ", downloadType="
				+ downloadType + ", patch=" + patch + ", omd5=" + omd5
				+ ", nmd5=" + nmd5 + ", dmd5=" + dmd5 + ", autodl="
				+ autoDownload + ", notifyTitle=" + notifyTitle
				+ ", notifyMsg=" + notifyMsg + ", flag=" + flag
				+ ", downloadStatus=" + downloadStatus + ", sid=" + sid
				+ ", gameTime=" + gameTime + ", appProvider=" + appProvider
				+ ", sortLetters=" + sortLetters +", isAd=" + isAd+"]";
	}

}
