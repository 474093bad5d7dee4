import javax.microedition.lcdui.Graphics;

/**
 * 空舞台精灵（EmptyStage）
 *
 * <p>除接收数据时设置标志外，所有方法都是空实现（no-op）。</p>
 */
public final class EmptyStage extends Sprite {

    /* 空数据接收 - 直接标记收到但不做处理 */
    public final void readState(byte[] data) {
        // Only the flag is set; the bytes are never read, so an empty or null array is accepted.
        dataReceived = true;
    }

    /* 空逻辑更新 - 不做任何逻辑处理 */
    public final void updateState() {
    }

    /* 空绘制 - 不在屏幕上绘制任何内容 */
    public final void draw(Graphics g) {
    }

    /* 空实现 */
    public final void tick() {
    }
}
