// Stand-in for NeoForge: marks the events that are posted on a mod's own bus (a mod bus is built with it as marker type).
package net.neoforged.fml.event;

public interface IModBusEvent {}
