var kui = { version: "1.0" };
