/*
 * Holds shared static game data and helpers. It has text looked up by index, and a quarter-wave
 * sine table that sin and cos fold all four quadrants onto. It also saves or loads a single record
 * in a named RMS record store, and builds per-level byte tables. stage and lastStage are public
 * mutable statics, so any class can change them.
 */
import javax.microedition.rms.RecordStore;

public final class GameData {

   public static byte lastStage = 3;
   public static byte stage = 1;

   public static final byte[] indexes= {
      0, 1, 2, 3, 
      4, 5
   };

   /**
    * Entries are reached only by position through getString, so their order must be kept; several
    * positions hold empty strings.
    */
   private static final String[] texts = new String[] {
      "新游戏",
      "继续游戏",
      "排行榜",
      "游戏设置",
      "帮助说明",
      "退出",
      "人鱼之吻",
      "游戏说明：\n洛丽塔是全岛上最美丽的公主，她与一位远道而来的英俊王子相爱了，这令全岛上下高兴的大事却被海底美艳的杜斯所妒忌，她用海底黑血珍珠将王子抢走，将公主变成人鱼，让两颗相爱的心不能在一起，化为的人鱼公主在海神的帮助下，决定去打败邪恶的杜斯，营救王子，也恢复自己的原身。\n游戏规则：\n游戏分三关，每关都有一个BOSS，随着关卡的变化，难度会逐渐增加，三个关底BOSS都打通，则游戏通关，取得胜利。\n操作说明：\n手机键2上8下4左6右\n9放保险\n左软键：返回主菜单\n右软键：暂停/继续\n\n 发行商：示例发行\n开发商：示例工作室\n客服电话：0000-00000000\n客服邮箱：support@publisher.example\n网址：www.publisher.example",
      "",
      "",
      "",
      "按任意键继续",
      "",
      "",
      "",
      "通关",
      "返回",
      "声音",
      "请稍候...",
      "确定",
      "胜利",
      "请输入姓名",
      "",
      "",
      "",
      "开",
      "关",
      "",
      "",
   };

   /**
    * There is no bounds check, so an index outside the array throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final String getString(int i) {
      return texts[i];
   }

   // sine of 0..90 degrees, scaled by 10000
   private static final short[] trigTable = new short[] {
      	0, 175, 349, 524, 698, 872, 1045, 1219, 1392, 1564, 
	1736, 1908, 2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255, 
	3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 
	5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6156, 6293, 
	6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 
	7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 
	8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 
	9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744, 9781, 9816, 
	9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 
	10000
   };

   /**
    * Values above 360 are reduced modulo 360. From 90 to 179 the angle mirrors as 180 minus the
    * angle, and the lower half is negated. Example: sin(120) reads index 60 and gives 8660, and
    * sin(200) gives -3420 from index 20. Angles must not be negative, since they index the table
    * directly.
    */
   public static final short sin(int value) {
      if (value > 360) {
         value = value % 360;
      }
      if (value < 180) {
         if (value < 90) {
            return trigTable[value];
         }
         return trigTable[180 - value];
      }
      if (value < 270) {
         return (short)(-trigTable[value - 180]);
      }
      return (short)(-trigTable[360 - value]);
   }

   /**
    * Uses the same folding shifted a quarter turn. cos(100) gives -trigTable[10] = -1736, and
    * cos(300) gives trigTable[30] = 5000. 360 itself reaches the last branch and reads index 90,
    * giving 10000.
    */
   public static final short cos(int value) {
      if (value > 360) {
         value = value % 360;
      }
      if (value < 180) {
         if (value < 90) {
            return trigTable[90 - value];
         }
         return (short)(-trigTable[value - 90]);
      }
      if (value < 270) {
         return (short)(-trigTable[270 - value]);
      }
      return trigTable[value - 270];
   }


    /**
     * Opens the named store and creates it if absent. A save with null data returns at once. In an
     * empty store, a save adds the data as the first record, ID 1, which the later getRecord(1)
     * and setRecord(1) rely on; a load returns null. Otherwise record 1 is read or overwritten. A
     * save always returns null. Any exception is swallowed, so a failed load also returns null.
     */
    public static final byte[] accessRecord(boolean isLoad, byte[] data, String storeName) {
        RecordStore store;
        byte[] out = null;
        if (data == null && !isLoad) {
            return null;
        }
        try{
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                if (!isLoad){
                    store.addRecord(data, 0, data.length);
                }
            }
            else if (isLoad){
                out = store.getRecord(1);
            }
            else{
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
        return out;
    }




   public static final short[][] spawnTable = new short[][] {
      new short[] {
         1, 0, 1, 220, 2, 246, 3
      }
      ,       new short[] {
         1, 0, 1, 0, 0, 0, 2
      }
      ,       new short[] {
         0, 80, 1, 0, 0, 0, 2
      }
   };

   /**
    * Builds fresh arrays on each call for levels 1 to 3, matching the initial lastStage of 3, and
    * returns null for any other level. Each level has six entries, each a one-value array followed
    * by a three-value array. Only the last entry differs between levels.
    */
   public static byte[][][] getLevelData(int level){

   switch (level){
       case 1:
           return new byte[][][]{
               {{30}, {-1,13,0}},
               {{20}, {10,1,7}},
               {{20}, {-1,13,0}},
               {{20}, {10,1,7}},
               {{20}, {10,1,6}},
               {{10}, {22,1,9}},
           };

       case 2:
           return new byte[][][]{
               {{30}, {-1,13,0}},
               {{20}, {10,1,7}},
               {{20}, {-1,13,0}},
               {{20}, {10,1,7}},
               {{20}, {10,1,6}},
               {{40}, {23,1,10}},
           };
       case 3:
           return new byte[][][]{
               {{30}, {-1,13,0}},
               {{20}, {10,1,7}},
               {{20}, {-1,13,0}},
               {{20}, {10,1,7}},
               {{20}, {10,1,6}},
               {{40}, {21,1,8}},
           };
       default:
           return null;
   }

   }
}
