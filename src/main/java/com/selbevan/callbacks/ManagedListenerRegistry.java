package com.selbevan.callbacks;

public interface ManagedListenerRegistry extends ListenerRegistry {
}
