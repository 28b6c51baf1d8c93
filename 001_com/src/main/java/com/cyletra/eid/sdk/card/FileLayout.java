/*
 * Fills a CardFileSystem with a fixed set of file ids and sizes: four single files (info, mask,
 * container and count) and eleven lists, listA to listK. listB, listC, listG, listH, listI and
 * listK get a second entry further down, so those six hold two entries each and the other five
 * hold one. Nothing here talks to the card; every id and length is a constant set in this
 * constructor.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

final class FileLayout extends CardFileSystem
{
    public FileLayout() {
        // -1 means the count file has not been read yet.
        this.containerCount = -1;
        (this.infoFile = new UaiInfo.FileInfo()).ulFileLen = 24;
        this.infoFile.ulFileID = 4094;
        (this.maskFile = new UaiInfo.FileInfo()).ulFileID = 4093;
        this.maskFile.ulFileLen = 2;
        (this.containerFile = new UaiInfo.FileInfo()).ulFileID = 4095;
        this.containerFile.ulFileLen = 100;
        (this.countFile = new UaiInfo.FileInfo()).ulFileID = 12289;
        this.countFile.ulFileLen = 1;
        // Each list is created together with its first entry. Later blocks add to a list only
        // after that assignment; moving an add above it would either fail on a null list or be
        // discarded when the list is replaced.
        this.listA = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file = new UaiInfo.FileInfo();
        file.ulFileID = 4113;
        file.ulFileLen = 1000;
        this.listA.add(file);
        this.listB = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file2 = new UaiInfo.FileInfo();
        file2.ulFileID = 4114;
        file2.ulFileLen = 332;
        this.listB.add(file2);
        this.listC = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file3 = new UaiInfo.FileInfo();
        file3.ulFileID = 4115;
        file3.ulFileLen = 143;
        this.listC.add(file3);
        this.listD = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file4 = new UaiInfo.FileInfo();
        file4.ulFileID = 4881;
        file4.ulFileLen = 1000;
        this.listD.add(file4);
        this.listE = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file5 = new UaiInfo.FileInfo();
        file5.ulFileID = 4882;
        file5.ulFileLen = 412;
        this.listE.add(file5);
        this.listF = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file6 = new UaiInfo.FileInfo();
        file6.ulFileID = 4883;
        file6.ulFileLen = 175;
        this.listF.add(file6);
        this.listG = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file7 = new UaiInfo.FileInfo();
        file7.ulFileID = 8657;
        file7.ulFileLen = 1100;
        this.listG.add(file7);
        this.listH = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file8 = new UaiInfo.FileInfo();
        file8.ulFileID = 8659;
        file8.ulFileLen = 268;
        this.listH.add(file8);
        // Second entries are appended after all first entries exist. In each list the entry added
        // first stays at index 0, so listB holds 4114 and then 53490, and listC holds 4115 and
        // then 53491.
        final UaiInfo.FileInfo infoB = new UaiInfo.FileInfo();
        infoB.ulFileID = 53490;
        infoB.ulFileLen = 657;
        this.listB.add(infoB);
        final UaiInfo.FileInfo infoC = new UaiInfo.FileInfo();
        infoC.ulFileID = 53491;
        infoC.ulFileLen = 282;
        this.listC.add(infoC);
        this.listI = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file9 = new UaiInfo.FileInfo();
        file9.ulFileID = 4625;
        file9.ulFileLen = 1000;
        this.listI.add(file9);
        this.listJ = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file10 = new UaiInfo.FileInfo();
        file10.ulFileID = 4626;
        file10.ulFileLen = 34;
        this.listJ.add(file10);
        this.listK = new ArrayList<UaiInfo.FileInfo>();
        final UaiInfo.FileInfo file11 = new UaiInfo.FileInfo();
        file11.ulFileID = 4627;
        file11.ulFileLen = 66;
        this.listK.add(file11);
        // listG, listH, listI and listK get their second entries here, following the same rule:
        // listI holds 4625 and then 8945.
        final UaiInfo.FileInfo infoG = new UaiInfo.FileInfo();
        infoG.ulFileID = 8689;
        infoG.ulFileLen = 1100;
        this.listG.add(infoG);
        final UaiInfo.FileInfo infoH = new UaiInfo.FileInfo();
        infoH.ulFileID = 8691;
        infoH.ulFileLen = 268;
        this.listH.add(infoH);
        final UaiInfo.FileInfo infoI = new UaiInfo.FileInfo();
        infoI.ulFileID = 8945;
        infoI.ulFileLen = 650;
        this.listI.add(infoI);
        final UaiInfo.FileInfo infoK = new UaiInfo.FileInfo();
        infoK.ulFileID = 8947;
        infoK.ulFileLen = 66;
        this.listK.add(infoK);
    }
}
