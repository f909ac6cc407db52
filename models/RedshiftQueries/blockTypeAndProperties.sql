SELECT form_id, block_type, required, has_description, choices, max_length
FROM blocks
