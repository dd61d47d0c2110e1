package cn.milalia.core.biz;

/** A sharing platform of the game's own, handed to the community module. */
public interface CustomPlatform {
}
