"""Python side of the governance server: the kernel the server starts (govern.javalink) and the
API its Python scripts use (govern.core)."""
