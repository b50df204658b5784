/**
 * 游戏逻辑回调接口。
 */
public interface GameCallback {
  /**
   * 刷新游戏逻辑。
   */
  public void update();

  /**
   * 处理事务。
   * 
   * @param message
   *          事务消息类型的编号。
   * @param param
   *          事务消息参数。
   */
  public void onEvent(int message, Described param[]);
}
