package data.base.model;

// base of the app's stored models
public abstract class Entity {
}
