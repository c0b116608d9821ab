package app.render;

import java.util.Random;

/**
 * 레이스 상태를 저장 하는 객체.
 */

public  final class LaneState {
    public final int size; // 레인 개수
    public final float[] positions; // 레인 위치, 현재 위치
    public final int[] ranks;
    public final boolean[] turnedBack;
    public int winner;
    public  boolean running; // 경주 진행 신호.
    public long lastTick;
    public Random random;
    public LaneState(int _size){
        size = _size;
        positions = new float[_size];
        ranks = new int[_size];
        turnedBack = new boolean[_size];
        random = new Random();
    }
    /**
     * Lanes are numbered from 1, so lane 1 reads positions[0].
     */
    public float positionOf(int _lane){ // 범위를 벗어나면 0을 반환
        if(_lane < 1 || _lane > size) return 0f;
        return  positions[_lane - 1];
    }
    /**
     * Lanes are numbered from 1, so lane 1 maps to turnedBack[0].
     */
    public boolean isTurnedBack(int _lane){ // 범위를 벗어나면 false를 반환
        if(_lane < 1 || _lane > size) return false;
        return turnedBack[_lane - 1];
    }
}
