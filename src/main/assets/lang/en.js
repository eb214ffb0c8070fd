{"id_short_hour": "h", "id_short_minute": "min", "id_short_second": "s"}
