package com.zenraren.pvs;

public class DefaultConfig {
	public static String loadingText = "加载中...";
	public static String defaultName = "";
	public static String defaultValue = "";
	
	public static String folderHost = "http://folder.example";
	public static String folderHostFallback = "http://folder.example";
}
