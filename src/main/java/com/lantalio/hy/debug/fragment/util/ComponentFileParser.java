/*
 * Marks components as online by scanning a directory for .so files, turning each file name into a
 * package name and matching it against the given list, then moves two preferred packages to the
 * front. Matched entries are changed in place; a new, reordered list is returned whenever root
 * exists, otherwise the input list itself.
 */
package com.lantalio.hy.debug.fragment.util;

import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ComponentFileParser {
	
	public static List<ComponetListInfo> parse(List<ComponetListInfo> mListData, File root) {
		if(root.exists()){
			if(root.isDirectory()){
				File[] files = root.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile()&&pathname.getName().endsWith(".so");
					}
				});
				
				for(File f : files){
					String name = f.getName();
					// Keeps the text between the first and last underscore; a name with fewer than
					// two underscores is skipped. "x_atom_browser_1.so" gives
					// "com.lantalio.atom.browser".
					if(name.indexOf("_") == name.lastIndexOf("_"))
						continue;
					name = name.substring(name.indexOf("_")+1, name.lastIndexOf("_"));
					if(name.startsWith("lib"))
						name = name.substring(4);
					name = name.replace("_", ".");
					name = "com.lantalio."+name;
					// Only the first entry with that package name is updated.
					for(ComponetListInfo info : mListData){
						if(info.getPackageName().equals(name)){
							info.setOnLine(true);
							info.setFilePath(f.getAbsolutePath());
							break;
						}
					}
				}
			}
			
			mListData = sortListData(mListData);
		}
		return mListData;
	}

	/**
	 * 将com.lantalio.hy和com.lantalio.atom.browser放在前面
	 */
	private static List<ComponetListInfo> sortListData(List<ComponetListInfo> mListData) {
		List<ComponetListInfo> mList = new ArrayList<ComponetListInfo>();
		for(ComponetListInfo info : mListData){
			String name = info.getPackageName();
			// Each priority entry is inserted at index 0, so if both are present the one met later
			// in the input comes first; all other entries keep their order.
			if(name.equals("com.lantalio.hy") || name.equals("com.lantalio.atom.browser"))
				mList.add(0,info);
			else
				mList.add(info);
		}
		
		return mList;
	}

}
