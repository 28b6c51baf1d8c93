package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

/**
 * Base of the file-system layouts: the key-table files a session reads and the container count
 * read from the count file.
 */
abstract class CardFileSystem
{
    int containerCount;
    UaiInfo.FileInfo infoFile;
    UaiInfo.FileInfo maskFile;
    UaiInfo.FileInfo containerFile;
    UaiInfo.FileInfo countFile;
    ArrayList<UaiInfo.FileInfo> listA;
    ArrayList<UaiInfo.FileInfo> listB;
    ArrayList<UaiInfo.FileInfo> listC;
    ArrayList<UaiInfo.FileInfo> listD;
    ArrayList<UaiInfo.FileInfo> listE;
    ArrayList<UaiInfo.FileInfo> listF;
    ArrayList<UaiInfo.FileInfo> listG;
    ArrayList<UaiInfo.FileInfo> listH;
    ArrayList<UaiInfo.FileInfo> listI;
    ArrayList<UaiInfo.FileInfo> listJ;
    ArrayList<UaiInfo.FileInfo> listK;
}
