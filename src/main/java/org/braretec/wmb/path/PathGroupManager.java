package org.braretec.wmb.path;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1923;

/**
 * Простое хранилище окна группировки: не отправлять два запроса PathNavigation
 * в один и тот же чанк/цель в пределах заданного числа тиков.
 */
public final class PathGroupManager {
    private PathGroupManager() {}

    private static final ConcurrentMap<Key, Integer> LAST_TICK = new ConcurrentHashMap<>();

    /**
     * Проверить, нужно ли откладывать запрос (нужно ли "группировать"),
     * и зарегистрировать текущий тик для заданного ключа.
     * @param dimensionKey id измерения
     * @param originChunk чанк-источник (где генерируется путь)
     * @param targetBucket сжатая цель (напр. чанк цели или id сущности)
     * @param windowTicks окно группировки в тиках (из конфига)
     * @param nowTick текущий серверный тик
     * @return true, если запрос следует отложить; false — разрешить немедленно
     */
    public static boolean shouldDefer(String dimensionKey, class_1923 originChunk, long targetBucket, int windowTicks, int nowTick) {
        if (windowTicks <= 0) return false;
        Key key = new Key(dimensionKey, originChunk.method_8324(), targetBucket);
        Integer last = LAST_TICK.get(key);
        if (last != null) {
            int dt = nowTick - last;
            if (dt >= 0 && dt < windowTicks) {
                return true; // группируем: отложим
            }
        }
        // Записи вне окна для текущего тика удаляются, чтобы карта не росла без конца
        LAST_TICK.values().removeIf(t -> nowTick - t < 0 || nowTick - t >= windowTicks);
        LAST_TICK.put(key, nowTick);
        return false;
    }

    /**
     * Бакет цели из чанка цели — упакованные координаты чанка.
     */
    public static long bucketForTargetPos(class_1923 targetChunk) {
        // Цельная группировка по конкретному чанку цели
        return targetChunk.method_8324();
    }

    /**
     * Бакет для цели-сущности — используем ID с установленным старшим битом.
     */
    public static long bucketForTargetEntity(int entityId) {
        return 0x8000_0000_0000_0000L | (entityId & 0xFFFF_FFFFL);
    }

    private record Key(String dim, long originChunk, long targetBucket) {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return originChunk == k.originChunk && targetBucket == k.targetBucket && Objects.equals(dim, k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + Long.hashCode(originChunk);
            h = 31 * h + Long.hashCode(targetBucket);
            return h;
        }
    }
}
